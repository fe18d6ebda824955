/*
 * Reads and writes variable-length strings stored as an unsigned binary length prefix of 2 or 4
 * bytes followed by the encoded bytes. get reads the prefix and then that many bytes. put writes
 * the prefix and the data, cut to fit the field. Both store prefix plus data length in lastLength,
 * which getLastLength reports.
 */
package de.welmevan.jdbcserver.accessor.mainframe;

import com.ibm.jzos.fields.BinaryAsBigDecimalField;

import de.welmevan.jdbcserver.accessor.AbstractDataAccessor;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.sql.SQLException;

public class VaryingStringAccessor extends AbstractDataAccessor<String> {
    
	private final Charset charset;
	private final CharsetEncoder encoder;
	private final CharBuffer charBuffer;
	private final ByteBuffer byteBuffer;
	
	/**
	 * An unsigned binary integer at the field's position, lengthFieldLength bytes wide.
	 */
	private BinaryAsBigDecimalField lengthField;
	private int lengthFieldLength = 0;
	
	/**
	 * Prefix plus data length from the latest get or put; -1 before either has run.
	 */
	private int lastLength = -1;

	public VaryingStringAccessor(Field field, int position, int lengthFieldLength, Charset charset) {
		super(field, position);
		this.charset = charset;
		this.encoder = this.charset.newEncoder();
		this.lengthFieldLength = lengthFieldLength;
		this.lengthField = new BinaryAsBigDecimalField(position, lengthFieldLength, 0, false);
		// Buffers for in-place conversions. To avoid creating new buffer on every character conversion.
		this.charBuffer = CharBuffer.allocate(this.field.getLength());
		this.byteBuffer = ByteBuffer.allocate(this.field.getLength());
	}
	
	public int getLastLength() {
		return lastLength;
	}

	public String get(byte[] input, int initialOffset) throws SQLException {
		BigDecimal strLength = lengthField.getBigDecimal(input, initialOffset);
		// Example: a prefix value of 5 with a 2-byte prefix gives lastLength 7.
		this.lastLength = strLength.intValue() + this.lengthFieldLength;
		return new String(input, this.position + initialOffset + this.lengthFieldLength, strLength.intValue(), this.charset);
	}

	public void put(String data, byte[] output, int initialOffset) throws SQLException {
		try
		{
			if (!this.encoder.canEncode(data)) {
				// Turning unencodable text into a runtime error lets the catch below report it as
				// a conversion failure.
				throw new IllegalArgumentException(data);
			}
			byte[] bytes = data.getBytes(charset);
			// Longer data is truncated to the field length less the length prefix.
			int length = Math.min(bytes.length, this.field.getLength() - this.lengthFieldLength);
			// lengthField already carries the position, so only the offset is passed
			lengthField.putBigDecimal(new BigDecimal(length), output, initialOffset);
			
			// Example: field length 12 with a 2-byte prefix allows 10 data bytes, so a 15-byte
			// value keeps its first 10.
			System.arraycopy(bytes, 0, output, this.position + initialOffset + this.lengthFieldLength, length);
			this.lastLength = this.lengthFieldLength + length;
		} catch (RuntimeException e) {
			// Any runtime error, index errors from a short output array included, is reported as
			// the same conversion failure with SQLSTATE 22021.
			throw new SQLException(
					String.format("Character conversion cannot be performed because a string cannot be converted from %s to %s",
							Charset.forName("UTF-8").name(),
							charset.name()),
					"22021",
					-331);
		}
	}

}
