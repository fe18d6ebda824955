package com.ibm.jzos;

import java.io.IOException;

/**
 * Stand-in for JZOS {@code RecordWriter}, a writer that replaces the records of a data set or DD,
 * on a {@link ZFile} opened for writing.
 */
public class RecordWriter {

    private final ZFile file;

    private RecordWriter(ZFile file) {
        this.file = file;
    }

    /** Opens the data set or DD and empties it; the flags have no effect here. */
    public static RecordWriter newWriter(String name, int flags) throws IOException {
        return new RecordWriter(new ZFile(name, "wb,type=record"));
    }

    public void write(byte[] record) throws IOException {
        file.write(record);
    }

    public void close() throws IOException {
        file.close();
    }
}
