/*
 * Contract for reading and writing one typed column value at a fixed record position, with an
 * extra offset and the byte length last used.
 */
package de.welmevan.jdbcserver.accessor;

import de.welmevan.jdbcserver.jdbccomm.struct.Field;

import java.sql.SQLException;

public interface DataAccessor<T> {
	
	public abstract int getPosition();
	
	public abstract Field getField();
	
	public abstract void put(T data, byte[] output) throws SQLException;

	public abstract void put(T data, byte[] output, int initialOffset) throws SQLException;

	public abstract T get(byte[] input) throws SQLException;
	
	public abstract T get(byte[] input, int initialOffset) throws SQLException;
	
	public abstract int getLastLength();
	
}
