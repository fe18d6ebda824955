package de.welmevan.jdbcserver.file;

import java.io.IOException;

/**
 * Defines the interface to the actual CSV file writer class.
 */
public interface CsvFileWriter {		

	/**
	 * Writes the specified data to the file. Some implementations may not flush() after each write() - 
	 * the file is closed and its data is flushed when close() is called.
	 * @param s
	 * @throws IOException
	 */
	public void write(String s) throws IOException;
	
	/**
	 * Closes and flushes the file. Should be idempotent: If the file is already closed, nothing should happen.
	 * @throws IOException
	 */
	public void close() throws IOException;
}
