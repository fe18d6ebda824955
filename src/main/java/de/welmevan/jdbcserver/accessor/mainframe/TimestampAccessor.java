/*
 * Stores a timestamp as fixed-width text. A StringAccessor at the same position handles the bytes
 * and charset, and TimestampFormatter converts between that text and a Timestamp using the
 * column's pattern.
 */
package de.welmevan.jdbcserver.accessor.mainframe;

import de.welmevan.jdbcserver.accessor.AbstractDataAccessor;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;

public class TimestampAccessor extends AbstractDataAccessor<Timestamp> {

	private final StringAccessor accessor;
	private final TimestampFormatter dateFormat;

	public TimestampAccessor(Field field, int position, Charset encoding, String timestampPattern) {
		super(field, position);
		this.accessor = new StringAccessor(field, position, encoding);
		this.dateFormat = new TimestampFormatter(timestampPattern);
	}
	
	@Override
	public Timestamp get(byte[] input, int initialOffset) throws SQLException {

		String timestampStr = this.accessor.get(input, initialOffset);
		try {
			return dateFormat.parse(timestampStr);
		} catch (ParseException ex) {
			// Only ParseException is mapped here; runtime errors from the formatter, such as a
			// non-numeric fraction, propagate unchanged.
			throw new SQLException("Failed to parse timestamp: " + ex.getMessage(), "42601", -104);
		}
	}

	@Override
	public void put(Timestamp data, byte[] output, int initialOffset) throws SQLException {
		String timestampStr = dateFormat.format(data);
		// StringAccessor pads the formatted text with spaces up to the field length.
		this.accessor.put(timestampStr, output, initialOffset);
	}

	
	
}
