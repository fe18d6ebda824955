package de.welmevan.jdbcserver.file;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is an abstract class that implements CsvFileReader. It skips empty records and applies the
 * header processing mode.
 */

public abstract class AbstractCsvFileReader implements CsvFileReader {
	protected final CsvFileReader.HeaderProcessingMode headerProcessingMode;
	protected final CharsetDecoder charsetDecoder;
	/**
	 * Set once the first non-empty record has been consumed as the header; never reset, so a new
	 * reader is needed to handle a header again.
	 */
	protected boolean headerRead = false;
	protected char stringDelimiter = 0;
	/**
	 * Number of counted records returned so far; 0 before the first counted record.
	 */
	protected long recordNumber = 0;
	
	/**
	 * Returns the next record from the underlying implementations, or null if there is no further record.
	 * Header handling is done by readRecord().
	 * 
	 * @return The next record as String
	 * @throws IOException
	 */
	protected abstract String getNextRawRecord() throws IOException;
	
	public AbstractCsvFileReader(Charset encoding, CodingErrorAction codingErrorAction, char stringDelimiter, HeaderProcessingMode headerProcessingMode) {
		this.headerProcessingMode = headerProcessingMode;
		charsetDecoder = encoding.newDecoder();
		charsetDecoder.onMalformedInput(codingErrorAction);
		charsetDecoder.onUnmappableCharacter(codingErrorAction);
		this.stringDelimiter = stringDelimiter;
	}

	/**
	 * <p>Returns the entire next record as a String. Please note that the resulting String may have more than one line!
	 * 
	 * <p></p>Returns null if there is no further record to read.
	 * @throws IOException 
	 */
	@Override
	public final String readRecord() throws IOException {
		// The logger is looked up under the UnixCsvFileReader name, so these messages follow that
		// logger's level and handlers.
		Logger.getLogger(UnixCsvFileReader.class.getName()).log(Level.FINEST, String.format("AbstractCsvFileReader.readRecord() called"));

		String r;
		// Skip empty records(without any characters, not even whitespace or column separators
		while (true) {
			r = getNextRawRecord();
			if (r == null) {
				return null;
			}
			if (!r.isEmpty()) {
				break;
			}
		}
		
		switch (headerProcessingMode) {
		case READ_BUT_DO_NOT_COUNT:
			// Only the first non-empty record is treated as the header; it is returned without
			// incrementing recordNumber, so the first data record gets number 1.
			if (!headerRead) {
				headerRead = true;
				return r;
			}
			recordNumber++;
			return r;
			
		// The header is counted like data, so with a header the first data record gets number 2.
		case READ_AND_COUNT:
			recordNumber++;
			return r;
			
		case SKIP_AND_DO_NOT_COUNT:
			// The recursive call returns the first record after the header; headerRead is set
			// first so that call does not skip again.
			if (!headerRead) {
				headerRead = true;
				return readRecord();
			}
			recordNumber++;
			return r;
			
		default:
			throw new RuntimeException("Invalid header processing mode");
		}
	}

	@Override
	public long getRecordNumber() {
		return recordNumber;
	}
}
