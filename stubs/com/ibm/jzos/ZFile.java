package com.ibm.jzos;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for JZOS {@code ZFile}, a z/OS data set or DD opened for record or text I/O, working on
 * the local files of {@link LocalDataSets}. A KSDS keeps its records in key order, with the key
 * position and length its definition gave; a write with a key already present fails with feedback
 * code 8. Every change goes to the file at once. Positions ({@code seek}, {@code tell}) count
 * records.
 */
public class ZFile {

    private final String filename;
    private final LocalDataSets.Name name;
    private final LocalDataSets.Attributes attributes;
    private final List<byte[]> records;
    private final boolean readable;
    private final boolean writable;
    private int position;
    private int lastRead = -1;
    private boolean closed;

    /**
     * Opens a data set ({@code //'DSN'}, {@code //'DSN(MEMBER)'}), a DD ({@code //DD:NAME},
     * {@code //DD:NAME(MEMBER)}) or a local path. Mode "r…" reads, "w…" empties or creates, "a…"
     * appends or creates; a '+' adds the other direction.
     */
    public ZFile(String name, String mode) throws ZFileException {
        this.filename = name;
        this.name = LocalDataSets.resolve(name);
        File file = this.name.file;
        char how = mode.trim().isEmpty() ? ' ' : mode.trim().charAt(0);
        if (how != 'r' && how != 'w' && how != 'a') {
            throw LocalDataSets.zfileError("Invalid open mode " + mode, LocalDataSets.OP_OPEN, 0);
        }
        if (file.isDirectory()) {
            throw LocalDataSets.zfileError(this.name.actual + " is a partitioned data set; name a member", LocalDataSets.OP_OPEN, 0);
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (how == 'r' && !file.isFile()) {
            throw LocalDataSets.zfileError("Data set " + this.name.actual + " not found", LocalDataSets.OP_OPEN, 0);
        }
        if (!parent.isDirectory()) {
            throw LocalDataSets.zfileError((this.name.member ? "Library of " : "Folder of ") + this.name.actual + " not found", LocalDataSets.OP_OPEN, 0);
        }
        this.attributes = LocalDataSets.attributes(this.name);
        this.readable = how == 'r' || mode.contains("+");
        this.writable = how != 'r' || mode.contains("+");
        try {
            if (how == 'w' || !file.exists()) {
                LocalDataSets.writeRecords(file, Collections.emptyList(), false);
            }
            this.records = LocalDataSets.readRecords(file);
        } catch (IOException ex) {
            throw LocalDataSets.zfileError("Open of " + this.name.actual + " failed: " + ex.getMessage(), LocalDataSets.OP_OPEN, 0);
        }
        this.position = how == 'a' ? records.size() : 0;
    }

    public static String getSlashSlashQuotedDSN(String name, boolean fullyQualified) {
        if (name.startsWith("//'")) {
            return name;
        }
        String dsn = LocalDataSets.strip(name);
        return fullyQualified ? "//'" + dsn + "'" : "//" + dsn;
    }

    public static boolean exists(String name) {
        try {
            return LocalDataSets.resolve(name).file.exists();
        } catch (ZFileException ex) {
            return false;
        }
    }

    public static boolean ddExists(String ddName) {
        String dd = LocalDataSets.strip(ddName);
        if (dd.toUpperCase().startsWith("DD:")) {
            dd = dd.substring(3);
        }
        return LocalDataSets.ddTarget(dd) != null;
    }

    /** Deletes a data set (a library with all its members) or a member. */
    public static void remove(String name) throws ZFileException {
        LocalDataSets.Name n = LocalDataSets.resolve(name);
        if (!n.file.exists()) {
            throw LocalDataSets.zfileError("Data set " + n.actual + " not found", LocalDataSets.OP_REMOVE, 0);
        }
        try {
            LocalDataSets.delete(n.file);
        } catch (IOException ex) {
            throw LocalDataSets.zfileError("Remove of " + n.actual + " failed: " + ex.getMessage(), LocalDataSets.OP_REMOVE, 0);
        }
    }

    /** Runs a BPXWDYN ALLOC or FREE request; see {@link DynamicAllocation}. */
    public static void bpxwdyn(String request) {
        DynamicAllocation.run(request);
    }

    /** Reads the format-1 DSCB of a non-VSAM data set on the stand-in's volume. */
    public static Format1DSCB obtainDSN(String dsn, String volume) {
        String vol = LocalDataSets.strip(volume).toUpperCase();
        String ds = LocalDataSets.strip(dsn).toUpperCase();
        if (!vol.equals(LocalDataSets.VOLUME)) {
            throw LocalDataSets.rcError("Volume " + vol + " is not mounted", 8);
        }
        try {
            LocalDataSets.Name n = LocalDataSets.resolve("//'" + ds + "'");
            if (!n.file.exists() || n.member) {
                throw LocalDataSets.rcError("Data set " + ds + " not found on volume " + vol, 8);
            }
            LocalDataSets.Attributes a = LocalDataSets.attributes(n);
            return new Format1DSCB(a.lrecl, a.dsorg());
        } catch (ZFileException ex) {
            throw LocalDataSets.rcError(ex.getMessage(), 8);
        }
    }

    public String getFilename() {
        return filename;
    }

    public String getActualFilename() {
        return name.actual;
    }

    public int getLrecl() throws ZFileException {
        return attributes.lrecl;
    }

    public String getRecfm() throws ZFileException {
        return attributes.recfm;
    }

    public int getDsorg() throws ZFileException {
        return attributes.dsorg();
    }

    public int getVsamKeyLength() throws ZFileException {
        return attributes.isKsds() ? attributes.keyLength : 0;
    }

    /** Reads the next record; returns its length, or -1 at the end. */
    public int read(byte[] buf) throws ZFileException {
        check(readable, LocalDataSets.OP_READ);
        if (position >= records.size()) {
            return -1;
        }
        byte[] record = records.get(position);
        if (record.length > buf.length) {
            throw LocalDataSets.zfileError("Record of " + record.length + " bytes does not fit a buffer of " + buf.length, LocalDataSets.OP_READ, 0);
        }
        System.arraycopy(record, 0, buf, 0, record.length);
        lastRead = position++;
        return record.length;
    }

    public void write(byte[] buf) throws ZFileException {
        write(buf, 0, buf.length);
    }

    /** Writes a record: into key order in a KSDS, else at the end. */
    public void write(byte[] buf, int off, int len) throws ZFileException {
        check(writable, LocalDataSets.OP_WRITE);
        byte[] record = checkedRecord(buf, off, len, LocalDataSets.OP_WRITE);
        int index = records.size();
        if (attributes.isKsds()) {
            index = insertionPoint(record);
            if (index < records.size() && compareKeys(records.get(index), record) == 0) {
                throw LocalDataSets.zfileError("Duplicate key in " + name.actual, LocalDataSets.OP_WRITE, 8);
            }
        }
        records.add(index, record);
        position = index + 1;
        lastRead = -1;
        save(index == records.size() - 1 ? record : null, LocalDataSets.OP_WRITE);
    }

    /** Replaces the last record read; the key of a KSDS record must stay. */
    public void update(byte[] buf, int off, int len) throws ZFileException {
        check(writable, LocalDataSets.OP_UPDATE);
        checkLastRead(LocalDataSets.OP_UPDATE);
        byte[] record = checkedRecord(buf, off, len, LocalDataSets.OP_UPDATE);
        if (attributes.isKsds() && compareKeys(records.get(lastRead), record) != 0) {
            throw LocalDataSets.zfileError("The key of a record cannot change on update", LocalDataSets.OP_UPDATE, 0);
        }
        records.set(lastRead, record);
        save(null, LocalDataSets.OP_UPDATE);
    }

    /** Deletes the last record read from a KSDS or RRDS. */
    public void delrec() throws ZFileException {
        check(writable, LocalDataSets.OP_DELETE);
        if (!attributes.isKsds() && !attributes.organisation.equals("RRDS")) {
            throw LocalDataSets.zfileError("Records of " + name.actual + " cannot be deleted", LocalDataSets.OP_DELETE, 0);
        }
        checkLastRead(LocalDataSets.OP_DELETE);
        records.remove(lastRead);
        position = lastRead;
        lastRead = -1;
        save(null, LocalDataSets.OP_DELETE);
    }

    /** Positions a KSDS at the first record whose key starts with the given bytes. */
    public boolean locate(byte[] key, int options) throws ZFileException {
        check(true, LocalDataSets.OP_LOCATE);
        if (!attributes.isKsds()) {
            throw LocalDataSets.zfileError(name.actual + " is not keyed", LocalDataSets.OP_LOCATE, 0);
        }
        if (key.length == 0 || key.length > attributes.keyLength) {
            throw LocalDataSets.zfileError("Invalid key length " + key.length, LocalDataSets.OP_LOCATE, 112);
        }
        // The options are ignored in this stub, which always takes the first record whose key
        // starts with the given bytes; ZFile passes them to flocate, which can also find the last
        // key or the first key greater or equal.
        lastRead = -1;
        for (int i = 0; i < records.size(); i++) {
            byte[] record = records.get(i);
            if (record.length >= attributes.keyOffset + key.length
                    && LocalDataSets.compare(record, attributes.keyOffset, key, 0, key.length) == 0) {
                position = i;
                return true;
            }
        }
        return false;
    }

    /** Positions at the record that starts at the given relative byte address (0 = the first). */
    public boolean locate(long rba, int options) throws ZFileException {
        check(true, LocalDataSets.OP_LOCATE);
        long address = 0;
        for (int i = 0; i <= records.size(); i++) {
            if (address == rba) {
                position = i;
                lastRead = -1;
                return i < records.size();
            }
            if (i < records.size()) {
                address += records.get(i).length;
            }
        }
        throw LocalDataSets.zfileError("No record at address " + rba, LocalDataSets.OP_LOCATE, 16);
    }

    /** Moves to a record position; whence 0 counts from the start, 1 from here, 2 from the end. */
    public void seek(long offset, int whence) throws ZFileException {
        check(true, LocalDataSets.OP_SEEK);
        long base = whence == 0 ? 0 : whence == 1 ? position : records.size();
        long target = base + offset;
        if (whence < 0 || whence > 2 || target < 0 || target > records.size()) {
            throw LocalDataSets.zfileError("Invalid seek to " + offset + " from " + whence, LocalDataSets.OP_SEEK, 0);
        }
        position = (int) target;
        lastRead = -1;
    }

    public long tell() throws ZFileException {
        check(true, LocalDataSets.OP_SEEK);
        return position;
    }

    /** The remaining records as text lines. */
    public InputStream getInputStream() throws ZFileException {
        check(readable, LocalDataSets.OP_READ);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (position < records.size()) {
            out.writeBytes(records.get(position++));
            out.write('\n');
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    public void close() throws ZFileException {
        check(true, LocalDataSets.OP_OPEN);
        closed = true;
    }

    private void check(boolean allowed, int op) throws ZFileException {
        if (closed) {
            throw LocalDataSets.zfileError(name.actual + " is closed", op, 0);
        }
        if (!allowed) {
            throw LocalDataSets.zfileError(name.actual + " is not open for this operation", op, 0);
        }
    }

    private void checkLastRead(int op) throws ZFileException {
        if (lastRead < 0) {
            throw LocalDataSets.zfileError("No record was read before the update or delete", op, 92);
        }
    }

    private byte[] checkedRecord(byte[] buf, int off, int len, int op) throws ZFileException {
        int min = attributes.isKsds() ? attributes.keyOffset + attributes.keyLength : 0;
        if (len > attributes.lrecl || len < min || (attributes.isVsam() && len == 0)) {
            throw LocalDataSets.zfileError("Invalid record length " + len, op, 108);
        }
        byte[] record = new byte[len];
        System.arraycopy(buf, off, record, 0, len);
        return record;
    }

    private int compareKeys(byte[] a, byte[] b) {
        return LocalDataSets.compare(a, attributes.keyOffset, b, attributes.keyOffset, attributes.keyLength);
    }

    private int insertionPoint(byte[] record) {
        int low = 0;
        int high = records.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (compareKeys(records.get(mid), record) < 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    /** Appends the one new last record, or rewrites the file when {@code appended} is null. */
    private void save(byte[] appended, int op) throws ZFileException {
        try {
            if (appended != null) {
                LocalDataSets.writeRecords(name.file, Collections.singletonList(appended), true);
            } else {
                LocalDataSets.writeRecords(name.file, new ArrayList<>(records), false);
            }
        } catch (IOException ex) {
            throw LocalDataSets.zfileError("Write to " + name.actual + " failed: " + ex.getMessage(), op, 0);
        }
    }
}
