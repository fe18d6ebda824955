package de.welmevan.jdbcserver.file;

import java.io.Closeable;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.sql.SQLException;

/**
 * Main interface to access the content of a CSV file.
 *
 */
public interface ModifiableCsvFile extends Closeable {

  /**
   * Updates the last read record with the contents of data.
   * The data that was previously there is lost.
   * @param data
   * @param length
   * @throws IOException
   * @throws SQLException
   */
  void updateRecord(byte[] data, int length) throws IOException, SQLException;

  /**
   * Deletes the last read record
   * @throws IOException
   * @throws SQLException
   */
  void deleteLastReadRecord() throws IOException, SQLException;

  /**
   * Writes a new record to the end of this data set
   * @param data
   * @param length
   * @throws IOException
   * @throws SQLException
   */
  void writeRecord(byte[] data, int length) throws IOException, SQLException;

  /**
   * Reads the next record from this file into a byte[] buffer
   * @param buffer
   * @return number of bytes read or -1 if end of file reached
   * @throws IOException
   * @throws BufferOverflowException
   * @throws SQLException
   */
  int readRecord(byte[] buffer) throws IOException, BufferOverflowException, SQLException;

  /**
   * Begins iterating at the beginning of the table file.
   * @throws IOException
   */
  void begin() throws IOException;
}
