/*
 * Reads and writes packed decimal numbers as BigDecimal through JZOS
 * PackedDecimalAsBigDecimalField, sized by the field's display length (its digit count) and scale.
 */
package de.welmevan.jdbcserver.accessor.mainframe;

import com.ibm.jzos.fields.PackedDecimalAsBigDecimalField;

import de.welmevan.jdbcserver.accessor.AbstractDataAccessor;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;

import java.math.BigDecimal;
import java.sql.SQLException;

public class PackedDecimalAccessor extends AbstractDataAccessor<BigDecimal> {
	
	private final PackedDecimalAsBigDecimalField internal;
	
	public PackedDecimalAccessor(int position, Field item, boolean signed) {
		super(item, position);
		this.internal = new PackedDecimalAsBigDecimalField(position, item.getDisplayLength(), item.getScale(), true);
	}
	
	public BigDecimal get(byte[] input, int initialOffset) throws SQLException {
		try {
			return this.internal.getBigDecimal(input, initialOffset);
		} catch (IllegalArgumentException e) {
			// A packed field with an invalid sign nibble reads as SQL null instead of failing;
			// every other argument error propagates.
			if (e.getMessage().contains("packed field contains invalid sign")) {
				return null;
			}
			throw e;
		}
	}
	
	public void put(BigDecimal data, byte[] output, int initialOffset) throws SQLException {
		// A null value leaves the output bytes unchanged.
		if (data != null) {
			internal.putBigDecimal(data, output, initialOffset);
		}
	}
}
