/*
 * Reads one record at a time into a byte array supplied by the caller.
 */
package de.welmevan.jdbcserver.cursor;

import java.io.Closeable;
import java.io.IOException;

public interface RecordInputStream extends Closeable {

	int readRecord(byte[] bytes) throws IOException;
}
