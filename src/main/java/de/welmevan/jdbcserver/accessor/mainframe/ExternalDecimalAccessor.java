/*
 * Reads and writes zoned decimal numbers, where each digit is a character in the given charset and
 * the sign may be overpunched into the last digit. The constructor builds a zero-padded
 * DecimalFormat pattern as wide as the field. get decodes the sign and applies an implied scale,
 * and put reverses both steps.
 */
package de.welmevan.jdbcserver.accessor.mainframe;

import de.welmevan.jdbcserver.accessor.AbstractDataAccessor;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;

public class ExternalDecimalAccessor extends AbstractDataAccessor<BigDecimal> {

	/**
	 * Used to move an implied decimal point left by scale places.
	 */
	private final static BigDecimal ZERO_POINT_ONE = new BigDecimal("0.1"); 
	// A signed zoned number keeps its sign in the zone of the last digit; as characters (EBCDIC
	// and ASCII alike) positive 0-9 read {, A-I and negative 0-9 read }, J-R.
	private final static String OVERPUNCH = "{ABCDEFGHI}JKLMNOPQR";
	private final Charset charset;
	private final DecimalFormat formatter;
	
	public ExternalDecimalAccessor(int position, Field item, Charset charset) {
		super(item, position);
		this.charset = charset;
		
		StringBuilder pattern = new StringBuilder();
		// Example: length 7, scale 2 gives pattern 0000.00, or 0000000 when the point is implied.
		boolean storedPoint = item.getScale() > 0 && !item.isImpliedDecimalPoint();
		// A stored point takes one character, so the integer digits number length minus scale
		// minus one.
		pattern.append(StringUtils.repeat("0", item.getLength() - (storedPoint ? item.getScale() + 1 : 0)));
		if (storedPoint) {
			pattern.append(".");
			pattern.append(StringUtils.repeat("0", item.getScale()));
		}
		this.formatter = new DecimalFormat(pattern.toString());
	}
	
	public BigDecimal get(byte[] input, int initialOffset) throws SQLException {
		String str = new String(input, this.position + initialOffset, this.field.getLength(), this.charset);
		// Indexes 0-9 mark a positive last digit and 10-19 a negative one; -1 means a plain digit
		// with no overpunch.
		int sign = OVERPUNCH.indexOf(str.charAt(str.length() - 1));
		if (sign >= 0) {
			// Example: "12K" gives index 12, so the text becomes "-122".
			str = (sign >= 10 ? "-" : "") + str.substring(0, str.length() - 1) + (sign % 10);
		}
		BigDecimal decimal = new BigDecimal(str);
		if (this.field.isImpliedDecimalPoint() && this.field.getScale() > 0) {
			// Example: 12345 with scale 2 and an implied point becomes 123.45.
			decimal = decimal.multiply(ZERO_POINT_ONE.pow(this.field.getScale()));
		}
		return decimal;
	}

	public void put(BigDecimal data, byte[] output, int initialOffset) throws SQLException {
		if (this.field.isImpliedDecimalPoint() && this.field.getScale() > 0) {
			// Moving the point right by the scale gives the stored integer; 1.23 at scale 2
			// becomes 123.
			data = data.movePointRight(this.field.getScale());
		}
		// The absolute value is formatted to the pattern's width with leading zeros; the sign is
		// added afterwards.
		String str = formatter.format(data.abs());
		if (data.signum() < 0) {
			// Example: -12 in two digits is written 1K.
			str = str.substring(0, str.length() - 1) + OVERPUNCH.charAt(10 + str.charAt(str.length() - 1) - '0');
		}
		byte[] bytes = str.getBytes(this.charset);
		// Exactly the field length is copied, so arraycopy throws if the encoded text is shorter.
		System.arraycopy(bytes, 0, output, this.position + initialOffset, this.field.getLength());
	}
}
