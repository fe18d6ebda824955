/*
 * Reads fixed-length records from a buffered stream, and each record fills the caller's array
 * exactly.
 */
package de.welmevan.jdbcserver.cursor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FixedRecordInputStream implements RecordInputStream {

    private InputStream is = null;

    public FixedRecordInputStream(InputStream stream) {
        this.is = new BufferedInputStream(stream);
    }

    @Override
    public void close() throws IOException {
        is.close();
    }

    @Override
    public int readRecord(byte[] bytes) throws IOException {
        int bytesToRead = bytes.length;
        int offset = 0;
        // End of stream is reported as -1 only before the first byte of a record. With an 80-byte
        // array and 100 bytes left, the first call returns 80 and the second throws after reading
        // 20.
        int c = is.read();
        if (c == -1) {
            return -1;
        }
        bytes[offset++] = (byte) c;
        bytesToRead--;
        while (bytesToRead > 0) {
            final int bytesRead = is.read(bytes, offset, bytesToRead);
            if (bytesRead == -1) {
                throw new IOException("EOF encountered before all record bytes read");
            }
            bytesToRead -= bytesRead;
            offset += bytesRead;
        }
        return bytes.length;
    }

}
