package de.welmevan.jdbcserver.file;

import java.io.IOException;

/**
 * Defines the interface to the actual CSV file reader class
 */
public interface CsvFileReader {
	/**
	 * Tells this reader how to process the header
	 */
	static enum HeaderProcessingMode {
		/**
		 * With a header, the header itself is record 1.
		 */
		READ_AND_COUNT, // The header record is returned, and it counts as a "record", i.e. will change record numbers of following rows
		READ_BUT_DO_NOT_COUNT, // The header record is returned, but it does not count as a "record" in this data set
		/**
		 * Record numbers refer to data records only.
		 */
		SKIP_AND_DO_NOT_COUNT // The header record is skipped and does not count as a "record"
	}

	/**
	 * Reads the next record from the input file. The result may span more than one line.
	 * @return The next record as String, or null if there is no further record
	 * @throws IOException
	 */
	String readRecord() throws IOException;

	/**
	 * Closes the input file.
	 * @throws IOException
	 */
	void close() throws IOException;
	
	/**
	 * Returns the number of the records that have already been returned by this reader.
	 */
	long getRecordNumber();

	/**
	 * Returns the line separator that is detected by this reader.
	 */
	String getDetectedLineSeparator();
}
