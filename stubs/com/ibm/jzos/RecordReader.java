package com.ibm.jzos;

import java.io.IOException;

/**
 * Stand-in for JZOS {@code RecordReader}, a reader of the records of a data set or DD, on a
 * {@link ZFile} opened for reading.
 */
public class RecordReader {

    private final ZFile file;

    private RecordReader(ZFile file) {
        this.file = file;
    }

    /** Opens the data set or DD; the flags have no effect here. */
    public static RecordReader newReader(String name, int flags) throws IOException {
        return new RecordReader(new ZFile(name, "rb,type=record"));
    }

    /** Reads the next record; returns its length, or -1 at the end. */
    public int read(byte[] buf) throws IOException {
        return file.read(buf);
    }

    public void close() throws IOException {
        file.close();
    }
}
