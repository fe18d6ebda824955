package de.welmevan.jdbcserver.splitter;

import java.sql.SQLException;

/**
 * Turns one raw record into its column values, one array element per column.
 */
public interface RecordSplitter {
	/**
	 * Splits a record into the individual fields it holds according to the table definition.
	 * 
	 * @param recordNo 	The number of the record
	 * @param record 	The byte array of the record
	 * @return 			The fields of the record
	 * @throws SQLException if the record cannot be split
	 */
	Object[] split(long recordNo, byte[] record) throws SQLException;
}
