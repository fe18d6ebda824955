/*
 * Reads and writes strings ended by a terminator byte inside a fixed maximum length. The
 * terminator is repeated maxBytesPerChar times, so with a multi-byte encoding a single zero byte
 * inside a character does not end the string. get scans for such a run, and put writes one right
 * after the data.
 */
package de.welmevan.jdbcserver.accessor.mainframe;

import de.welmevan.jdbcserver.accessor.AbstractDataAccessor;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.sql.SQLException;

public class TerminatedStringAccessor extends AbstractDataAccessor<String> {
	private final int maxLength;
	private final Charset charset;
	private final CharsetEncoder encoder;
	private final byte terminationCharacter;	
	
	public TerminatedStringAccessor(Field field, int position, byte terminationCharacter, Charset charset) {
		super(field, position);
		this.terminationCharacter = terminationCharacter;
		this.maxLength = field.getLength();
		this.charset = charset;
		this.encoder = this.charset.newEncoder();
		System.out.println("encoder.maxBytesPerChar() = " + this.encoder.maxBytesPerChar());
	}
	
	public String get(byte[] input, int initialOffset) throws SQLException {
		int length = 0;
		// If no terminator run is found, all maxLength bytes are decoded.
		for (int i = 0; i < this.maxLength; i++) {
			int relativeOffset = i + this.position + initialOffset;
			if (terminationCharacter == input[relativeOffset]) {
				boolean eos = true;
				// Checks the terminator byte and the ones after it; in a one-byte charset only the
				// byte at i is checked.
				for (int j = 0; j < this.encoder.maxBytesPerChar(); j++) {
					if (terminationCharacter != input[j + relativeOffset]) {
						eos = false;
					}
				}
				if (eos) {
					break;
				}
			}
			length++;
		}
		System.out.println("length = " + length);
		return new String(input, this.position + initialOffset, length, this.charset);
	}
	
	public void put(String data, byte[] output, int initialOffset) throws SQLException {
		// Text the charset cannot represent is rejected before any byte is written.
		if (!this.encoder.canEncode(data)) {
			throw new SQLException(
					String.format("Character conversion cannot be performed because a string cannot be converted from %s to %s",
							Charset.forName("UTF-8").name(),
							charset.name()),
					"22021",
					-331);
		}
		byte[] bytes = data.getBytes(this.charset);
		// Overlong input is truncated so that the terminator still ends within the field.
		int length = Math.min(bytes.length, this.maxLength - (int) this.encoder.maxBytesPerChar());
		
		// Example: maxLength 10 in a one-byte charset leaves room for 9 data bytes and 1
		// terminator.
		System.arraycopy(bytes, 0, output, this.position + initialOffset, length);
		
		for (int i = 0; i < this.encoder.maxBytesPerChar(); i++) {
			// The terminator follows the data directly, so any later bytes in the field keep their
			// previous content.
			output[this.position + initialOffset + i + length] = this.terminationCharacter;
		}
	}
}
