/*
 * Reads and writes binary integers of the field's byte length as BigDecimal with scale zero
 * through the JZOS BinaryAsBigDecimalField. That field already holds the position, so only the
 * extra offset is passed on each call.
 */
package de.welmevan.jdbcserver.accessor.mainframe;

import com.ibm.jzos.fields.BinaryAsBigDecimalField;

import de.welmevan.jdbcserver.accessor.AbstractDataAccessor;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;

import java.math.BigDecimal;
import java.sql.SQLException;

public class BinaryNumberAccessor extends AbstractDataAccessor<BigDecimal> {

	private final BinaryAsBigDecimalField internal;
	
	public BinaryNumberAccessor(int position, Field item, boolean isSigned) {
		super(item, position);
		this.internal = new BinaryAsBigDecimalField(position, item.getLength(), 0, isSigned);
	}
	
	public BigDecimal get(byte[] input, int initialOffset) throws SQLException {
		return this.internal.getBigDecimal(input, initialOffset);
	}
	
	public void put(BigDecimal data, byte[] output, int initialOffset) throws SQLException {
		internal.putBigDecimal(data, output, initialOffset);
	}
}
