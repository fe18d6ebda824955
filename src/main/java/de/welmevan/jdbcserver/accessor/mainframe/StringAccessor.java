package de.welmevan.jdbcserver.accessor.mainframe;

import de.welmevan.jdbcserver.accessor.AbstractDataAccessor;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

/**
 * Fixed-length text column, right-padded with spaces on write.
 */
public class StringAccessor extends AbstractDataAccessor<String> {
	private final int length;
	
	private final Charset charset;
	private final CharsetEncoder encoder;
	private final CharBuffer charBuffer;
	private final char[] charArray;
	
	public StringAccessor(Field field, int position, Charset charset) {
		super(field, position);
		this.length = field.getLength();
		this.charset = charset;
		this.encoder = this.charset.newEncoder();
		
		// Buffers for in-place conversions. To avoid creating new buffer on every character conversion.
		this.charBuffer = CharBuffer.allocate(length);
		this.charArray = charBuffer.array();
	}
	
	public String get(byte[] input, int initialOffset) throws SQLException {
		// Trailing padding is returned as part of the value.
		return new String(input, this.position + initialOffset, this.length, this.charset);
	}
	
	public void put(String data, byte[] output, int initialOffset) throws SQLException {
		if (data.length() < this.length) {
			// Padding guarantees getChars can copy exactly length characters.
			data = StringUtils.rightPad(data, this.length);
		}

		try {
			// Do some conversions in-place, avoiding creating new byte[], ByteBuffer, CharBuffer each character conversion
		    data.getChars(0, this.length, this.charArray, 0);
		    this.charBuffer.clear();
		    this.charBuffer.limit(this.length);
		    ByteBuffer byteBuffer = ByteBuffer.wrap(output, this.position + initialOffset, this.length);
		    // Encoding writes straight into the output record; a multi-byte result that overflows
		    // the field is dropped without error, a character the charset cannot hold fails.
		    CoderResult result = this.encoder.encode(this.charBuffer, byteBuffer, true);
		    if (result.isError()) {
		    	result.throwException();
		    }
		} catch (RuntimeException | CharacterCodingException e) {
			throw new SQLException(
					String.format("Character conversion cannot be performed because a string cannot be converted from %s to %s",
							Charset.forName("UTF-8").name(),
							charset.name()),
					"22021",
					-331);
		}
	}

}
