/*
 * Base for accessors that map one column to a fixed byte position in a record; the offset-free put
 * and get delegate to the offset forms with offset zero.
 */
package de.welmevan.jdbcserver.accessor;

import de.welmevan.jdbcserver.jdbccomm.struct.Field;

import java.sql.SQLException;

public abstract class AbstractDataAccessor<T> implements DataAccessor<T> {
	protected final Field field;
	protected final int position;
	
	public AbstractDataAccessor(Field field, int position) {
		this.field = field;
		this.position = position;
	}
	
	public Field getField() {
		return this.field;
	}
	
	
	public void put(T data, byte[] output) throws SQLException {
		this.put(data, output, 0);
	}
	
	public T get(byte[] input) throws SQLException {
		return this.get(input, 0);
	}

	/**
	 * Returning -1 stands for "the full declared field length"; variable-length accessors override
	 * this.
	 */
	public int getLastLength() {
		return -1;
	}

	public int getPosition() {
		return position;
	}	
}
