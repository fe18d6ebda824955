/*
 * Converts an IBM hexadecimal single-precision float at the column position to and from BigDecimal
 * through JZOS IbmFloatField; put narrows through floatValue, so precision beyond a float is lost.
 */
package de.welmevan.jdbcserver.accessor.mainframe;

import com.ibm.jzos.fields.IbmFloatField;

import de.welmevan.jdbcserver.accessor.AbstractDataAccessor;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;

import java.math.BigDecimal;
import java.sql.SQLException;

public class FloatAccessor extends AbstractDataAccessor<BigDecimal> {

	private final IbmFloatField internal;
	
	public FloatAccessor(Field field, int position) {
		super(field, position);
		this.internal = new IbmFloatField(position);
	}
	
	public BigDecimal get(byte[] input, int initialOffset) throws SQLException {
		// The float is widened to a double, and BigDecimal keeps that exact binary value.
		return new BigDecimal(this.internal.getFloat(input, initialOffset));
	}
	
	public void put(BigDecimal data, byte[] output, int initialOffset) throws SQLException {
		internal.putFloat(data.floatValue(), output, initialOffset);
	}
}
