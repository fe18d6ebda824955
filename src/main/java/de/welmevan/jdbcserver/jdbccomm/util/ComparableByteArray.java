/*
 * Wraps a byte array so it can be ordered, and used as a map or set key, by content, with bytes
 * compared as unsigned values.
 */
package de.welmevan.jdbcserver.jdbccomm.util;

import java.io.Serializable;
import java.util.Arrays;

public class ComparableByteArray implements Comparable<ComparableByteArray>,
        Serializable {

    private final byte[] byteArray;

    public ComparableByteArray(byte[] byteArray) {
        // The array is stored, not copied, so if the caller later changes it, this object's
        // ordering and hash code change too.
        this.byteArray = byteArray;
    }

    public int getLength() {
        return this.getByteArray().length;
    }

    public byte get(int i) {
        return this.getByteArray()[i];
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj == null ) {
            return false;
        }

        if (obj instanceof ComparableByteArray) {
            return this.compareTo((ComparableByteArray) obj) == 0;
        } else if (obj instanceof byte[]) {
            return this.compareTo(new ComparableByteArray((byte[]) obj)) == 0;
        }  else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.getByteArray());
    }

    /**
     * Compares byte by byte as values 0 to 255, so 0x80 sorts after 0x7F. When one array is a
     * prefix of the other, the shorter sorts first: {1,2} against {1,2,3} returns 2 - 3 = -1.
     */
    @Override
    public int compareTo(ComparableByteArray o) {

        int j = 0;

        for (int i = 0; i < this.getByteArray().length && j < o.getByteArray().length; i++, j++) {

            int a = this.getByteArray()[i] & 0xff;
            int b = o.getByteArray()[j] & 0xff;

            if (a != b) {
                return a - b;
            }
        }

        return this.getByteArray().length - o.getByteArray().length;
    }

    public byte[] getByteArray() {
        return byteArray;
    }
}
