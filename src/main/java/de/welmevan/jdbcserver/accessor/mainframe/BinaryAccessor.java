/*
 * Copies a fixed-length run of raw bytes between the record and a ComparableByteArray,
 * zero-padding short values on write. A field named REMAINING_BYTES instead spans from its
 * position to the end of the input, and reports that length through getLastLength.
 */
package de.welmevan.jdbcserver.accessor.mainframe;

import de.welmevan.jdbcserver.accessor.AbstractDataAccessor;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;
import de.welmevan.jdbcserver.jdbccomm.util.ComparableByteArray;

import java.sql.SQLException;

public class BinaryAccessor extends AbstractDataAccessor<ComparableByteArray> {

	private final int length;
	
	/**
	 * REMAINING_BYTES reads and writes set this to the actual byte count; short or null
	 * fixed-length writes set it back to -1.
	 */
	private int lastLength = -1;
	
	public BinaryAccessor(Field field, int position, int length) {
		super(field, position);
		this.length = length;
	}

	@Override
	public ComparableByteArray get(byte[] input, int initialOffset) throws SQLException {
		
		int readLength = this.length;
		if (this.getField().getName().equals("REMAINING_BYTES")) {
			// Example: a 100-byte input with position 20 and offset 0 gives 80 bytes to read.
			readLength = input.length - (this.position + initialOffset);
			this.lastLength = readLength;
		}
		
		byte[] b = new byte[readLength];
		
		System.arraycopy(input, this.position + initialOffset, b, 0, readLength);
		return new ComparableByteArray(b);
	}

	@Override
	public void put(ComparableByteArray bytes, byte[] output, int initialOffset) throws SQLException {
		byte[] input = bytes.getByteArray();
		if (input != null) {
			// At most the field length is copied, so longer arrays are cut off.
			System.arraycopy(input, 0, output, this.position + initialOffset, Math.min(input.length, this.length));
			
			if (this.getField().getName().equals("REMAINING_BYTES")) {
				this.lastLength = input.length;
			} else if (input.length < this.length) {
				// Zero-fills the rest of the field; for example, length 8 with 5 input bytes
				// clears the last 3.
				for (int i = 0; i < this.length - input.length; i++) {
					output[this.position + initialOffset + input.length + i] = 0;
				}
				this.lastLength = -1;
			}
		} else {
			// A null array writes nothing but still takes the full field length.
			this.lastLength = -1;
		}
	}

	@Override
	public int getLastLength() {
		return this.lastLength;
	}
}
