/*
 * Kinds of remote file; RemoteFile.open always sends VSAM_KSDS.
 */
package de.welmevan.jdbcserver.jdbccommons;

public enum FileType {

    VSAM_KSDS,
    VSAM_RRDS,
    VSAM_ESDS,
    SEQUENTIAL,
    PLAINTEXT_CSV;
}
