/*
 * Stores variable-length records in a plain file, each written as a 4-byte big-endian length
 * followed by the record bytes. Reads use one lazily opened input stream that starts at
 * readPosition, which then advances by 4 plus the length for each record, while lastReadPosition
 * keeps the start of the record last returned. Update and delete use that offset to rewrite the
 * whole file with the record replaced or removed, then move the read cursor just past the changed
 * part. Appends use a separate output stream in append mode. Key offset and length come from a
 * catalog search at construction and drive locate().
 */
package de.welmevan.jdbcserver.file;

import com.ibm.jzos.CatalogSearch;
import com.ibm.jzos.RcException;
import com.ibm.jzos.ZFileException;

import de.welmevan.jdbcserver.jdbccommons.FileType;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Emulation of a mainframe file for non-z/OS platforms. Records are stored in a plain file,
 * each preceded by its length.
 * <p></p>
 * VSAM KSDS support.
 */
public class EmulatedMainframeFile extends AbstractProcessableFile {

	/**
	 * Catalog field names requested by the search; the entry type field marks the index component,
	 * identified by INDEX_ENTRY_TYPE.
	 */
	private static final String KEY_POSITION = "AMDKEY";
	private static final String ENTRY_TYPE = "ENTYPE";
	private static final char INDEX_ENTRY_TYPE = 'I';
	/**
	 * Only used to label the catalog return code in the log message when the search fails.
	 */
	private static final int CATALOG_ERROR = 100;
	private final String path;
	private final FileType type;
	private final File file;
	private final boolean readOnly;
	/**
	 * Both key fields stay -1 unless a matching catalog entry is found, and locate() rejects every
	 * lookup while keyPosition is negative.
	 */
	private int keyLength = -1;
	private int keyPosition = -1;
	private DataOutputStream dataOutputStream;
	private DataInputStream dataInputStream;
	/**
	 * Byte offset where the next read starts; it takes effect only when the input stream is
	 * reopened, and afterwards follows the records as they are read.
	 */
	private long readPosition = 0;
	/**
	 * Offset of the length prefix of the record last returned, or -1 when there is none (before
	 * any read, after begin, end of file or a delete).
	 */
	private long lastReadPosition = -1;

	/**
	 * mode is not used here: records are appended, and reading starts at the first record.
	 */
	public EmulatedMainframeFile(String path, String mode, FileType type, boolean readOnly) throws ZFileException, SQLException {
		this.path = path;
		this.type = type;
		this.readOnly = readOnly;

		// Creating a File does not touch the file system, so a missing file is no error here;
		// failures become an SQLException with state 57011 and code -904.
		try {
			this.file = new File(path);

			// Log what we found
			Logger.getLogger(EmulatedMainframeFile.class.getName()).log(Level.FINE, "VSAM index key length {0}", 0);
		} catch (Exception ex) {
			throw new SQLException(String.format("Allocation failed. %s", ex.getMessage()),
					"57011", -904);
		}

		// Key position and length come from the catalog entry of the file; they stay -1 without one.
		determineKeyInformation();
	}


	@Override
	public boolean isVariableLength() {
		return true;
	}

	@Override
	public int getRecordCount() {
		// A file that does not exist yet counts as zero records.
		if (!file.exists()) {
			return 0;
		}
		int count = 0;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			for (;;) {
				// Reads a length prefix and skips that many bytes per record; the loop only ends
				// through EOFException, e.g. records of 3 and 5 bytes make a 16-byte file and a
				// count of 2.
				in.skipNBytes(in.readInt());
				count++;
			}
		} catch (EOFException eofException) {
			return count;
		} catch (IOException ex) {
			// Any other I/O error is logged and reported as -1 instead of a count.
			Logger.getLogger(EmulatedMainframeFile.class.getName()).log(Level.SEVERE, null, ex);
			return -1;
		}
	}

	public File getFile() {
		return file;
	}

	@Override
	public int getKeyStartOffset() {
		return keyPosition;
	}

	@Override
	public int getKeyLength() {
		return keyLength;
	}

	/**
	 * Rewinds: the next read returns the first record.
	 */
	@Override
	public void begin() throws IOException {
		// Position 0 and a closed stream make the next read start with the first record; since
		// lastReadPosition is cleared, update or delete right after begin() fails.
		reposition(0);
	}

	@Override
	public void deleteLastReadRecord() throws IOException, SQLException {
		if (this.readOnly) {
			throw new SQLException(String.format("Cannot delete record: Data set %s is read-only, or associated tablespace is declared as read-only", path), "42807", -150);
		}
		// A null buffer makes the splice drop the record without writing a replacement.
		replaceLastReadRecord(null, 0);
	}

	private void determineKeyInformation() throws ZFileException {
		// Same catalog fields as MainframeFile; the catalog knows the file by its absolute path.
		CatalogSearch searcher = new CatalogSearch(file.getAbsolutePath(), 64000);
		searcher.addFieldName(KEY_POSITION);
		searcher.addFieldName(ENTRY_TYPE);
		searcher.setClusterNameMatch(true);

		try {
			searcher.search();
			while (searcher.hasNext()) {
				CatalogSearch.Entry entry = (CatalogSearch.Entry) searcher.next();
				// Only dataset entries of the index type set the key fields; if several match, the
				// last one read wins.
				if (entry.isDatasetEntry() && entry.getField(ENTRY_TYPE).getChar() == INDEX_ENTRY_TYPE) {
					// AMDKEY: key offset in the high 16 bits, key length in the low 16 bits.
					int key = entry.getField(KEY_POSITION).getInt();
					// E.g. a field value of 0x00080010 gives key position 8 and key length 16.
					keyPosition = key >> 16;
					keyLength = key & 65535;
					Logger.getLogger(EmulatedMainframeFile.class.getName()).log(Level.FINE, "File: {0} key position: {1} key length: {2}", new Object[]{path, keyPosition, keyLength});
				}
			}
		} catch (RcException e) {
			// Without a catalog entry the key fields stay at -1.
			Logger.getLogger(EmulatedMainframeFile.class.getName()).log(Level.FINE, "No catalog entry for {0}: rc {1} {2} (catalog rc {3})", new Object[]{path, e.getRc(), e.getMessage(), searcher.getRc() == CATALOG_ERROR ? "catalog error" : searcher.getRc()});
		}
	}

	/**
	 * Replaces the last record read by the given one, or removes it if data is null, and reads on
	 * after it.
	 */
	private void replaceLastReadRecord(byte[] data, int length) throws IOException, SQLException {
		// Without a current record this throws an IOException carrying the text
		// MainframeSystemAbendCodes gives for 92.
		if (lastReadPosition < 0) {
			throw new IOException(MainframeSystemAbendCodes.getErrorCodeText(92));
		}
		// The whole file is loaded into memory and written back, so each update or delete costs
		// time proportional to the file size.
		byte[] content = Files.readAllBytes(file.toPath());
		int start = (int) lastReadPosition;
		// end is the byte just after the old record, its offset plus the 4-byte prefix plus its
		// stored length; e.g. a 10-byte record at offset 20 gives end 34.
		int end = start + 4 + new DataInputStream(new ByteArrayInputStream(content, start, 4)).readInt();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		// The new content is the bytes before the record, then the new prefix and data if any,
		// then everything after the old record.
		dos.write(content, 0, start);
		if (data != null) {
			dos.writeInt(length);
			dos.write(data, 0, length);
		}
		dos.write(content, end, content.length - end);
		Files.write(file.toPath(), bos.toByteArray());
		// Total size minus the tail length is the offset just past the spliced part, so reading
		// continues with the following record; replacing the 10-byte record at 20 by 6 bytes gives
		// 20 + 4 + 6 = 30.
		reposition(bos.size() - (content.length - end));
		// reposition cleared lastReadPosition, so after an update it is set back to allow a
		// further change of the same record; after a delete it stays -1.
		lastReadPosition = data == null ? -1 : start;
	}

	/**
	 * Makes the next read start at the given byte position.
	 */
	private void reposition(long position) throws IOException {
		// Closing the stream is what applies the new position, because getInputStream only skips
		// to readPosition when it opens a fresh stream.
		if (dataInputStream != null) {
			dataInputStream.close();
			dataInputStream = null;
		}
		readPosition = position;
		lastReadPosition = -1;
	}


	@Override
	public String getName() {
		return path;
	}

	@Override
	public void close() {
		try {
			if(dataInputStream != null)
				dataInputStream.close();
			if(dataOutputStream != null)
				dataOutputStream.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void updateRecord(byte[] data, int length) throws IOException, SQLException {
		if (this.readOnly) {
			throw new SQLException(String.format("Cannot update record: Data set %s is read-only, or associated tablespace is declared as read-only", path), "42807", -150);
		}
		replaceLastReadRecord(data, length);
	}

	@Override
	public void writeRecord(byte[] data, int length) throws IOException, SQLException {
		if (this.readOnly) {
			throw new SQLException(String.format("Cannot write record: Data set %s is read-only, or associated tablespace is declared as read-only", path), "42807", -150);
		}
		// Records are always appended at the end of the file, independent of the read position.
		DataOutputStream dos = getOutputStream();
		dos.writeInt(length);
		dos.write(data, 0, length);
	}

	/**
	 * Opened once in append mode, so existing records are kept; an open failure surfaces as an
	 * unchecked exception.
	 */
	private DataOutputStream getOutputStream() {
		if(dataOutputStream == null) {
			try {
				dataOutputStream = new DataOutputStream(new FileOutputStream(file, true));
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		return dataOutputStream;
	}

	/**
	 * Opening skips readPosition bytes, which is how begin(), reposition() and locate() move the
	 * read cursor.
	 */
	private DataInputStream getInputStream() {
		if(dataInputStream == null) {
			try {
				dataInputStream = new DataInputStream(new FileInputStream(file));
				dataInputStream.skipNBytes(readPosition);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return dataInputStream;
	}

	@Override
	public int readRecord(byte[] data) throws IOException, BufferOverflowException, SQLException {

		DataInputStream inputStream = getInputStream();

		try {
			// A clean end before a length prefix returns -1.
			int length = inputStream.readInt();
			// A record longer than the caller's buffer throws BufferOverflowException and leaves
			// readPosition and lastReadPosition unchanged.
			if (length > data.length) {
				throw new BufferOverflowException();
			}
			inputStream.readFully(data, 0, length);
			// The record's start offset is kept so replaceLastReadRecord can find it again.
			lastReadPosition = readPosition;
			readPosition += 4 + length;
			return length;
		} catch (EOFException eofException) {
			// At end of file there is no current record, so update and delete fail until another
			// read succeeds.
			lastReadPosition = -1;
			return -1;
		}
	}

	@Override
	public int getMaximumRecordLength() {
		// Fixed limit that also sizes the scratch buffer used by locate().
		return 32768;
	}

	@Override
	public boolean locate(byte[] data) throws IOException, BufferOverflowException, SQLException {
		// Rejects files without key information, empty prefixes and prefixes longer than the key,
		// using the text for code 112.
		if (keyPosition < 0 || data.length == 0 || data.length > keyLength) {
			throw new IOException(MainframeSystemAbendCodes.getErrorCodeText(112));
		}
		// Positions at the first record whose key starts with the given bytes, else at the end.
		begin();
		// Each record is read whole and its bytes from keyPosition on are compared with the
		// prefix; e.g. key position 8 and a 3-byte prefix compare bytes 8 to 10.
		byte[] record = new byte[getMaximumRecordLength()];
		for (;;) {
			// The start offset is saved before reading so a match can rewind to it, making the
			// next readRecord return the matching record.
			long position = readPosition;
			int length = readRecord(record);
			if (length == -1) {
				return false;
			}
			// Records too short to hold the whole prefix at the key position never match.
			if (length >= keyPosition + data.length
					&& Arrays.equals(record, keyPosition, keyPosition + data.length, data, 0, data.length)) {
				reposition(position);
				return true;
			}
		}
	}
}
