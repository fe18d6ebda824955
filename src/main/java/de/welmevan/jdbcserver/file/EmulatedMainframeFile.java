package de.welmevan.jdbcserver.file;

import com.ibm.jzos.ZFileException;

import de.welmevan.jdbcserver.jdbccommons.FileType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Emulation of a mainframe file for non-z/OS platforms. Records are stored in a plain file,
 * each preceded by its length.
 * <p></p>
 * VSAM KSDS support.
 */
public class EmulatedMainframeFile extends AbstractProcessableFile {

	private static final String KEY_POSITION = "AMDKEY";
	private static final String ENTRY_TYPE = "ENTYPE";
	private static final char INDEX_ENTRY_TYPE = 'I';
	private static final int CATALOG_ERROR = 100;
	private final String path;
	private final FileType type;
	private final File file;
	private final boolean readOnly;
	private int keyLength = -1;
	private int keyPosition = -1;
	private DataOutputStream dataOutputStream;
	private DataInputStream dataInputStream;

	/**
	 * mode is stored nowhere here, and readOnly is stored but not checked by writeRecord.
	 */
	public EmulatedMainframeFile(String path, String mode, FileType type, boolean readOnly) throws ZFileException, SQLException {
		this.path = path;
		this.type = type;
		this.readOnly = readOnly;

		try {
			this.file = new File(path);

			// Log what we found
			Logger.getLogger(EmulatedMainframeFile.class.getName()).log(Level.FINE, "VSAM index key length {0}", 0);
		} catch (Exception ex) {
			throw new SQLException(String.format("Allocation failed. %s", ex.getMessage()),
					"57011", -904);
		}

		// Key position and length stay -1 because determineKeyInformation sets nothing.
		determineKeyInformation();
	}


	@Override
	public boolean isVariableLength() {
		return true;
	}

	@Override
	public int getRecordCount() {
		// Always 0, whatever the file holds.
		return 0;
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
	 * Does not rewind, because the input stream stays where it is until close.
	 */
	@Override
	public void begin() throws IOException {
	}

	@Override
	public void deleteLastReadRecord() throws IOException, SQLException {
	}

	private void determineKeyInformation() throws ZFileException {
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
		throw new RuntimeException("Not implemented");
	}

	@Override
	public void writeRecord(byte[] data, int length) throws IOException, SQLException {
		DataOutputStream dos = getOutputStream();
		dos.writeInt(length);
		dos.write(data, 0, length);
	}

	private DataOutputStream getOutputStream() {
		if(dataOutputStream == null) {
			try {
				dataOutputStream = new DataOutputStream(new FileOutputStream(file));
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		return dataOutputStream;
	}

	private DataInputStream getInputStream() {
		if(dataInputStream == null) {
			try {
				dataInputStream = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		return dataInputStream;
	}

	@Override
	public int readRecord(byte[] data) throws IOException, BufferOverflowException, SQLException {

		DataInputStream inputStream = getInputStream();

		try {
			// A clean end before a length prefix returns -1. read may return fewer bytes than
			// length, and the returned length is not checked against the buffer size.
			int length = inputStream.readInt();
			inputStream.read(data,0, length);
			return length;
		} catch (EOFException eofException) {
			return -1;
		}
	}

	@Override
	public int getMaximumRecordLength() {
		return 32768;
	}

	@Override
	public boolean locate(byte[] data) throws IOException, BufferOverflowException, SQLException {
		throw new RuntimeException("Not implemented");
	}
}
