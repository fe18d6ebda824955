/*
 * Converts an IBM hexadecimal double at the column position to and from BigDecimal through JZOS
 * IbmDoubleField; put goes through doubleValue, so digits beyond double precision are lost.
 */
package de.welmevan.jdbcserver.accessor.mainframe;

import com.ibm.jzos.fields.IbmDoubleField;

import de.welmevan.jdbcserver.accessor.AbstractDataAccessor;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;

import java.math.BigDecimal;
import java.sql.SQLException;

public class DoubleAccessor extends AbstractDataAccessor<BigDecimal> {

	private final IbmDoubleField internal;
	
	public DoubleAccessor(Field field, int position) {
		super(field, position);
		this.internal = new IbmDoubleField(position);
	}
	
	public BigDecimal get(byte[] input, int initialOffset) throws SQLException {
		// new BigDecimal(double) keeps the exact binary value, so results can show long decimal
		// expansions.
		return new BigDecimal(this.internal.getDouble(input, initialOffset));
	}
	
	public void put(BigDecimal data, byte[] output, int initialOffset) throws SQLException {
		internal.putDouble(data.doubleValue(), output, initialOffset);
	}
}
