package de.welmevan.jdbcserver.index;

import java.util.Arrays;

/**
 * Used by the query visitors to build intermediate buffer data for index
 * access.
 * 
 */
public class ByteBuffer {

    /**
     * The (limited) buffer for index access.
     */
    private final byte[] buffer;

    /**
     * Mark all locations in the traditional buffer with this (non-null) value,
     * which have been filled by {@link #buffer}.
     */
    private final byte[] markerBuffer;

    /**
     * Stores the final buffer, which was filled to the length of the key.
     */
    private byte[] finalBuffer;

    /**
     * Creates a byte buffer of the given size.
     * 
     * @param size
     *            Size of the index key. Is usually the full key length.
     */
    public ByteBuffer(int size) {
        // Both arrays start all zero, so a fresh buffer counts as having no field filled and
        // getFinalBuffer returns null for it.
        this.buffer = new byte[size];
        this.markerBuffer = new byte[size];
    }

    /**
     * Returns the byte buffer that can be filled e.g. by a
     * {@link DataAccessor}.
     * 
     * @return Buffer to fill.
     */
    public byte[] getBuffer() {
        return this.buffer;
    }

    /**
     * Returns the marker buffer, that stores the marks of the buffer cells for
     * those values which have been set in {@link #getBuffer()} e.g. by a
     * {@link DataAccessor}.
     * 
     * @return Marker buffer.
     */
    public byte[] getMarkerBuffer() {
        return this.markerBuffer;
    }

    /**
     * Checks which fields are filled in the current buffer and returns the
     * number of the end of the ones filled from the left.
     * 
     * @return -1, if not all fields are filled to the left edge of the buffer
     *         space. Otherwise, returns the index in {@link #markerBuffer} of
     *         the filled field, with that the distance to 0 is minimized.
     */
    private int fieldsFilledFromLeft() {
        // Stays -1 when every marker is zero, so an empty or untouched buffer has no usable
        // prefix.
        int fieldsFilledFromLeft = -1;

        boolean zeroSeen = false;
        for (int i = 0; i < this.markerBuffer.length; i++) {
            if (this.markerBuffer[i] == ((byte) 0)) {
                zeroSeen = true;
            } else {
                fieldsFilledFromLeft = i;

                // We have found a one after some zero. Value set to buffer are
                // definitely not filled from the left.
                if (zeroSeen) {
                    // A set cell after an unset one means a gap in the key; no prefix can be cut
                    // from the front then.
                    return -1;
                }
            }
        }

        // Example: markers {-1,-1,0,0} give 1, so the prefix is two bytes long; {0,-1} gives -1.
        return fieldsFilledFromLeft;
    }

    /**
     * Returns the resulting buffer, that is completely identified by the fields
     * in {@link #buffer}, this to the number of the largest field in
     * {@link #markerBuffer}. Keep in mind, that this is possible, iff all
     * fields are filled (i.e. no zeros in markerBuffer between ones in
     * markerBuffer).
     * 
     * The final buffer is build only, iff all fields of the marker buffer from
     * the end of the index key to its beginning apear in the buffer. Therefore,
     * it must run through the marked ({@link #markerBuffer}) index key from the
     * start of the marker buffer and ensure, that no values are unset.
     * 
     * @return The final buffer, that is completely identified by the values of
     *         {@link #buffer} and the requement, that {@link #markerBuffer} is
     *         completely filled from the left arm of the index key.
     */
    public byte[] getFinalBuffer() {
        // The prefix is computed once and cached; writes to the buffer or the markers after the
        // first successful call are not reflected.
        if (this.finalBuffer == null) {
            int fieldsFilledFromLeft = fieldsFilledFromLeft();
            if (fieldsFilledFromLeft == -1) {
                return null;
            }

            // Length is last filled index plus one, so the copy holds exactly the contiguous
            // filled bytes from position 0.
            finalBuffer = Arrays.copyOf(this.buffer, fieldsFilledFromLeft + 1);
        }

        return this.finalBuffer;
    }
}
