package de.welmevan.jdbcserver.cursor;

import com.ibm.jzos.RDWInputRecordStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads records from a stream when the underlying file is variable record.
 * Variable records start with a four byte length field.
 */
public class VariableRecordInputStream implements RecordInputStream {
	private final RDWInputRecordStream sortin;

	/**
	 * @param in
	 *            The stream to read from
	 */
	public VariableRecordInputStream(InputStream in) {
		sortin = new RDWInputRecordStream(new BufferedInputStream(in));
	}

	@Override
	public void close() throws IOException {
		sortin.close();
	}

	@Override
	public int readRecord(byte[] bytes) throws IOException {
		// Returns the record length, or -1 at end, which SortedCursor treats as end of data. bytes
		// must hold the longest record.
		return sortin.read(bytes);
	}
}
