package de.welmevan.jdbcserver.file;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.sql.SQLException;
import java.util.UUID;

/**
 * Common operations shared by the record-oriented file types (CSV and VSAM) that are served over a
 * JDBC connection.
 */
public interface ProcessableFile {
    
    /**
     * Return a UUID identifying the file.
     * 
     */
    UUID getUUID();
    
    /**
     * Return name of the file (name of the underlying file object for CSV files, or eight-character
     * DDname for VSAM files)
     * 
     */
    String getName();

    /**
     * Close the file;
     * this makes the file available to other readers/writers on the same JDBC connection
     * 
     */
    void close();
    
    /**
     * Write a record to the file;
     * if {@link #begin()} has not been called on this file before but the connection has {@link LocalTransactionMode#AUTOMATIC} set,
     * begin() is called implicitly
     * 
     * @param record   the byte string to write
     * @param length   length of the record byte string
     * @throws IOException   some error occurred while trying to write to the record
     * @throws SQLException  a logical error occurred
     */
    void writeRecord(byte[] record, int length) throws IOException, SQLException;

    /**
     * Update a record in the file;
     * if {@link #begin()} has not been called on this file before but the connection has {@link LocalTransactionMode#AUTOMATIC} set,
     * begin() is called implicitly
     * 
     * @param record   the byte string to write
     * @param length   length of the record byte string
     * @throws IOException     some error occurred while trying to write to the record
     * @throws SQLException    some error occurred while trying to write to the table (like a uniqueness violation)
     */
    void updateRecord(byte[] record, int length) throws IOException, SQLException;

    /**
     * Read a record from the file;
     * if {@link #begin()} has not been called on this file before but the connection has {@link LocalTransactionMode#AUTOMATIC} set,
     * begin() is called implicitly
     * 
     * @param record            record to write the data into
     * @return   int   the number of copied bytes from the record (use 0 for EOF condition)
     * @throws IOException      some error occurred while trying to read from the file
     * @throws SQLException     a logical error occurred
     */
    int readRecord(byte[] record) throws IOException, BufferOverflowException, SQLException;

    /**
     * Locate a record with a given key (for "indexed" files)<br><br>
     * For most file types, the search key must be equal to the full-length key of the file; however,
     * for VSAM {@link TablespaceDefinition#KsdsFileType#INDEXED} files, you may provide only the start 
     * of the key (this is known as "generic key search"), and the search will start at the record(s)
     * with the generic search key <br><br>
     * if {@link #begin()} has not been called on this file before but the connection has {@link LocalTransactionMode#AUTOMATIC} set,
     * begin() is called implicitly
     * 
     * @param key               record key to search for
     * @return  true if (at least) one record with the given key was found
     * @throws IOException      some error occurred while trying to locate the record
     * @throws SQLException     a logical error occurred
     */
    boolean locate(byte[] key) throws IOException, BufferOverflowException, SQLException;

    /**
     * Delete the last record that was returned by {@link #readRecord(byte[])}
     * 
     * @throws IOException      some error occurred while trying to delete data from the table
     * @throws SQLException     some error occurred while trying to write to the table (like a referential integrity violation)
     */
    void deleteLastReadRecord() throws IOException, SQLException;
    
    /**
     * Return the number of records in the file
     * 
     */
    int getRecordCount();
    
    /**
     * The zero-based index of the first byte of the primary key; 
     * <0 if no key definition exists
     * 
     */
    int getKeyStartOffset();
    
    /**
     * The length of the primary key;
     * 0 if no key definition exists
     * 
     */
    int getKeyLength();
    
    /**
     * Whether the file has fixed- or variable-length records
     * 
     */
    boolean isVariableLength();
    
    /**
     * The maximum possible length of a record in the file
     * 
     */
    int getMaximumRecordLength();

    /**
     * If the connection's TX mode is {@link LocalTransactionMode#MANUAL}, any data operation must be
     * preceded by a call to this method;
     * the file content is refreshed, and locks are acquired/held until {@link #close()} is called
     * 
     * @throws IOException   a file access problem occurred
     */
    void begin() throws IOException;
}
