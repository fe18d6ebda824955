package com.ibm.jzos;

/**
 * Stand-in for JZOS {@code Format1DSCB}, the format-1 data set control block {@link ZFile#obtainDSN}
 * reads: record length and data set organisation (0x4000 sequential, 0x0200 partitioned, 0x0008
 * VSAM).
 */
public class Format1DSCB {

    private final int lrecl;
    private final int dsorg;

    Format1DSCB(int lrecl, int dsorg) {
        this.lrecl = lrecl;
        this.dsorg = dsorg;
    }

    public int getDS1LRECL() {
        return lrecl;
    }

    public int getDS1DSORG() {
        return dsorg;
    }
}
