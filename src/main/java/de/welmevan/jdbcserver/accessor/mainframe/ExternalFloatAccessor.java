/*
 * Converts an external floating-point number, a text mantissa and exponent, to and from BigDecimal
 * through JZOS ExternalFloatField, passing values through double.
 */
package de.welmevan.jdbcserver.accessor.mainframe;

import com.ibm.jzos.fields.ExternalFloatField;

import de.welmevan.jdbcserver.accessor.AbstractDataAccessor;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;

import java.math.BigDecimal;
import java.sql.SQLException;

public class ExternalFloatAccessor extends AbstractDataAccessor<BigDecimal> {

	private final ExternalFloatField floatField;
	
	public ExternalFloatAccessor(int position, Field item) {
		super(item, position);
		// The first length argument is the field length less 5; each sign flag is true when the
		// field property mantissa-sign or exponent-sign is "+".
		this.floatField = new ExternalFloatField(position, item.getLength() - 5, item.getScale(), item.getProperty("mantissa-sign").equals("+"), item.getProperty("exponent-sign").equals("+"), item.isImpliedDecimalPoint());
	}
	
	public BigDecimal get(byte[] input, int initialOffset) throws SQLException {
		return new BigDecimal(this.floatField.getDouble(input, initialOffset));
	}
	
	public void put(BigDecimal data, byte[] output, int initialOffset) throws SQLException {
		floatField.putDouble(data.doubleValue(), output, initialOffset);
	}
	
}
