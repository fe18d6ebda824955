package de.welmevan.jdbcserver.file;

import de.welmevan.jdbcserver.builder.CSVRecordBuilder;
import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccommons.struct.TablespaceDefinition;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.BufferOverflowException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.MalformedInputException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract implementation for ModifiableCsvFile. It is not aware of any differences between Unix and Mainframe.
 */

public abstract class AbstractModifiableCsvFile extends AbstractProcessableFile implements ModifiableCsvFile {
	/**
	 * The underlying file reader, null if we are currently writing
	 */
	protected CsvFileReader in = null;
	
	/**
	 * The underlying file writer, null if we are currently reading
	 */
	protected CsvFileWriter out = null;
	
	
	/**
	 * The data set encoding
	 */
	protected Charset encoding;
	
	/**
	 * Changes are cached in this delta map. Key: record number, value: new record (null if record is deleted), as String.
	 */
	protected TreeMap<Long, String> deltaMap = new TreeMap<Long, String>();
	
	/**
	 * Maximum size of the delta map in bytes (approximate calculation)
	 */
	protected int maxDeltaMapSizeInBytes;
	
	/**
	 * Current size of the delta map in bytes (approximate calculation)
	 */
	protected int currentDeltaMapSizeInBytes = 0;
	
	/**
	 * The basic entry size in the delta map. To calculate the current size, we add the number of bytes
	 * of the actual record to this base value.
	 */
	protected static int DELTA_MAP_BASE_ENTRY_SIZE = 8 /* Long */ + 4 /* String object reference */ + 12 /* String object header */;
	
	/**
	 * True if this file is already closed
	 */
	protected boolean closed = false;
	
	protected char columnDelimiter;
	
	protected char stringDelimiter;
	
	protected TablespaceDefinition.CsvQuoteMode csvQuoteMode;
	
	/**
	 * Maximum record length in bytes
	 */
	protected int maximumRecordLength = 131072;

	/**
	 * Produce an error when an append or overwrite is requested
	 */
	protected boolean readOnly;
	
	protected CharsetDecoder charsetDecoder;
	
	/**
	 * Tells the charset decoder what to do in error cases. Set to REPORT in strictEncoding mode, otherwise to REPLACE.
	 */
	protected CodingErrorAction codingErrorAction = CodingErrorAction.REPLACE;
	
	protected String lineSeparator = System.lineSeparator();
	
	/**
	 * If this is set, we use these columnNames to write the header. Otherwise, an empty header line is written.
	 * May be null.
	 */
	protected List<String> columnNames = null;
	
	protected boolean firstLineIsHeader;
	
	/**
	 * The name of the associated file, used for informational messages only
	 */
	protected String filenameForMessages;
	
	/**
	 * The data returned by the previous read operation on this file. null if the end of the file was reached.
	 */
	protected String previouslyReadRecord = null;
	
	public AbstractModifiableCsvFile(Charset encoding, char columnDelimiter, char stringDelimiter, TablespaceDefinition.CsvQuoteMode csvQuoteMode,
			boolean readOnly, int cacheSize, boolean strictEncoding, boolean withHeader, String[] colNames) {
		this.stringDelimiter = stringDelimiter;
		this.columnDelimiter = columnDelimiter;
		this.csvQuoteMode = csvQuoteMode;
		this.encoding = encoding;
		charsetDecoder = encoding.newDecoder();
		this.maxDeltaMapSizeInBytes = cacheSize;
		
		// REPORT makes malformed input raise MalformedInputException, which readRecord turns into
		// an SQLException.
		this.codingErrorAction = strictEncoding ? CodingErrorAction.REPORT : CodingErrorAction.REPLACE;
		charsetDecoder.onMalformedInput(codingErrorAction);
		charsetDecoder.onUnmappableCharacter(codingErrorAction);
		this.firstLineIsHeader = withHeader;
		this.readOnly = readOnly;
		if (colNames != null) {
			columnNames = new ArrayList<>();
			for (String s : colNames) {
				columnNames.add(s);
			}
		}
	}
	
	protected static String[] columnNamesToStringArray(List<ColumnDefinition> cols) {
		String[] r = new String[cols.size()];
		int i = 0;
		for (ColumnDefinition c : cols) {
			r[i] = c.getName();
			i++;
		}
		return r;
	}
	
	protected abstract CsvFileReader createNewReader(boolean forFlush) throws IOException;
	protected abstract CsvFileWriter createNewWriter() throws IOException;
	protected abstract void applyDelta() throws IOException, SQLException;
	
	/**
	 * Decodes with charsetDecoder, so malformed or unmappable input is handled by the decoder's
	 * configured error action.
	 */
	protected String convertBytesToString(byte[] bytes, int byteCount) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(bytes, 0, byteCount);
		InputStreamReader isr = new InputStreamReader(in, charsetDecoder);
		StringBuilder sb = new StringBuilder();
		while (true) {
			int rc = isr.read();
			if (rc == -1) {
				break;
			}
			sb.append((char) rc);
		}
		return sb.toString();
	}
	
	protected void writeHeader() throws IOException {
		// Does nothing for read-only files or files without a header line.
		if (readOnly) return;
		
		if (!firstLineIsHeader) {
			return;
		}
		
		// A writer is created for the header. It cannot coexist with an open reader.
		if (in != null) {
			throw new RuntimeException("Cannot write header while already reading the file");
		}
		Logger.getLogger(AbstractModifiableCsvFile.class.getName()).log(Level.FINE, String.format("Writing CSV header to file %s", filenameForMessages));

		out = createNewWriter();

		StringBuilder sb = new StringBuilder();

		if (columnNames != null) {
			String strDel = Character.toString(stringDelimiter);
			Pattern stringDelimiterPattern = Pattern.compile(strDel, Pattern.LITERAL);
			String escapedStringDelimiterReplacement = Matcher.quoteReplacement(strDel + strDel);

			for (int i = 0; i < columnNames.size(); i++) {
				if (i > 0) {
					sb.append(columnDelimiter);
				}
				sb.append(CSVRecordBuilder.escape(columnNames.get(i), csvQuoteMode, stringDelimiter, stringDelimiterPattern, escapedStringDelimiterReplacement));
			}
		}
		
		// The header always ends with "\n", not lineSeparator. With no columnNames, an empty
		// header line is written.
		sb.append("\n");
		out.write(sb.toString());
		// The writer is closed right away, so later appends open a fresh writer.
		out.close();
		out = null;
	}

	
	@Override
	public void close() {
		// Pending changes are applied before the streams are closed. If applying fails, the
		// streams stay open and closed stays false.
		if (!readOnly) {
			try {
				applyDelta();
			} catch (IOException | SQLException ex) {
				throw new RuntimeException(ex);
			}
		}
		try {
			if (in != null) {
				in.close();
				in = null;
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		try {
			if (out != null) {
				out.close();
				out = null;
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		closed = true;
	}

	@Override
	public void updateRecord(byte[] data, int length) throws IOException, SQLException {
		if (closed) throw new RuntimeException("Cannot update record: File is closed");
		if (readOnly) {
			throw new SQLException(String.format("Cannot update record: File %s is read-only, or associated tablespace is declared as read-only", filenameForMessages), "42807", -150);
		}

		if (out != null) {
			throw new RuntimeException("Cannot update record: Last operation was not a read operation");
		}

		if (length > maximumRecordLength) {
			throw new SQLException("Cannot update record: Maximum record length is " + maximumRecordLength + ", but record has " + length + " bytes");
		}

		String newRecord = convertBytesToString(data, length);
		// Don't add the entry if the record has not actually changed
		if (!newRecord.equals(previouslyReadRecord)) {
			// Keyed by the reader's current record number, so this replaces the record returned by
			// the most recent readRecord call. It needs an open reader, which means begin() must
			// have been called.
			deltaMap.put(in.getRecordNumber(), newRecord);
			// The size is an estimate: a base entry cost plus the byte length. A 100-byte record
			// adds 24 + 100 = 124.
			currentDeltaMapSizeInBytes += DELTA_MAP_BASE_ENTRY_SIZE + length;
			// Reaching the limit writes the pending changes out at once, so memory use stays
			// bounded no matter how many records are changed.
			if (currentDeltaMapSizeInBytes >= maxDeltaMapSizeInBytes) {
				applyDelta();
			}
		}
	}

	@Override
	public void deleteLastReadRecord() throws IOException, SQLException {
		if (closed) throw new RuntimeException("Cannot delete record: File is closed");
				
		if (readOnly) {
			throw new SQLException(String.format("Cannot delete record: File %s is read-only, or associated tablespace is declared as read-only", filenameForMessages), "42807", -150);
		}

		if (out != null) {
			throw new RuntimeException("Cannot delete record: Last operation was not a read operation");
		}

		// A null value marks a deletion; readRecord skips records whose delta entry is null.
		deltaMap.put(in.getRecordNumber(), null);
		currentDeltaMapSizeInBytes += DELTA_MAP_BASE_ENTRY_SIZE;
		if (currentDeltaMapSizeInBytes >= maxDeltaMapSizeInBytes) {
			applyDelta();
		}
	}

	@Override
	public void writeRecord(byte[] data, int length) throws IOException, SQLException {
		if (closed) throw new RuntimeException("Cannot write record: File is closed");
				
		if (readOnly) {
			throw new SQLException(String.format("Cannot write record: File %s is read-only, or associated tablespace is declared as read-only", filenameForMessages), "42807", -150);
		}

		if (length > maximumRecordLength) {
			throw new SQLException("Cannot update record: Maximum record length is " + maximumRecordLength + ", but record has " + length + " bytes");
		}

		// The first write after reading flushes the pending changes and switches to writing.
		// Further reads then fail until begin() is called.
		if (in != null ) {
			applyDelta();
			in.close();
			in = null;
			out = createNewWriter();
		}
		
		String s = convertBytesToString(data, length);
		out.write(s + lineSeparator);
	}

	@Override
	public int readRecord(byte[] data) throws IOException, BufferOverflowException, SQLException {
		Logger.getLogger(AbstractModifiableCsvFile.class.getName()).log(Level.FINER, String.format("readRecord() called for CSV file %s", filenameForMessages));

		if (closed) throw new RuntimeException("Cannot read record: File is closed");
		
		if (out != null) {
			throw new RuntimeException("Cannot read record: Last operation was an append operation. Call begin() before reading again.");
		}

		String line; 
		// Loop because we want to skip rows that exist in the delta map with replacement data == null, 
		// i.e. records that were deleted previously
		while (true) {
			try {
				line = in.readRecord();
			} catch (MalformedInputException ex) {
				// Catch MalformedInputException and make a message about it
				throw new SQLException(String.format("Malformed data in input file %s. Cannot interpret record %d as %s.",
						filenameForMessages, in.getRecordNumber(), encoding.displayName()), ex);
			}

			if (line == null) {
				previouslyReadRecord = null;
				return -1;
			}
			// A changed record is returned from the delta map instead of the file. The file line
			// is still consumed, so the numbering matches the file.
			if (deltaMap.containsKey(in.getRecordNumber())) {
				String replacement = deltaMap.get(in.getRecordNumber());
				if (replacement != null) {
					byte[] replacementBytes = replacement.getBytes(encoding);
					// Replacement bytes are not checked against maximumRecordLength here.
					// updateRecord already limited the input length to it.
					System.arraycopy(replacementBytes, 0, data, 0, replacementBytes.length);
					previouslyReadRecord = replacement;
					return replacementBytes.length;
				}
			} else {
				break;
			}
		}

		byte[] bytes = line.getBytes(encoding);
		// The length is checked in the file's encoding, because that is the form copied into the
		// caller's buffer.
		if (bytes.length > maximumRecordLength) {
			throw new SQLException(String.format("Cannot read record: Record %d has %d bytes (maximum length is %d)", 
					in.getRecordNumber(), bytes.length, maximumRecordLength));
		}
		System.arraycopy(bytes, 0, data, 0, bytes.length);
		previouslyReadRecord = line;
		return bytes.length;
	}

	@Override
	public boolean locate(byte[] data) throws IOException, BufferOverflowException, SQLException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void begin() throws IOException {
		if (closed) throw new RuntimeException("Cannot set cursor to start of file " + filenameForMessages + ": File is closed");
		if (out != null) {
			out.close();
			out = null;
		}
		// A new reader always starts at the beginning of the file. It is not for a flush (false), so
		// the header is skipped.
		if (in != null) {
			in.close();
		}
		
		in = createNewReader(false);
	}

	@Override
	public int getRecordCount() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int getKeyStartOffset() {
		return -1;
	}

	@Override
	public int getKeyLength() {
		return -1;
	}

	@Override
	public boolean isVariableLength() {
		return true;
	}

	@Override
	public int getMaximumRecordLength() {
		return maximumRecordLength;
	}

	/**
	 * Sets the maximum record length in bytes.
	 * 
	 * @param maximumRecordLength
	 */
	public void setMaximumRecordLength(int maximumRecordLength) {
		this.maximumRecordLength = maximumRecordLength;
	}
	/**
	* Flush counter
	*/
	protected int flushCount=0;
	
	int getFlushCount() {
		return flushCount;
	}

	/**
	 * Sets the maximum size of the delta map in bytes.
	 * @param maxDeltaMapSizeInBytes
	 */
	public void setMaxDeltaMapSizeInBytes(int maxDeltaMapSizeInBytes) {
		if(maxDeltaMapSizeInBytes < 1)
			// Round to 1 byte to avoid division by zero when we divide by this number
			this.maxDeltaMapSizeInBytes = 1;
		else
			this.maxDeltaMapSizeInBytes = maxDeltaMapSizeInBytes;
	}
}
