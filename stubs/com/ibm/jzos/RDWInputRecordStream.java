package com.ibm.jzos;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the RDW record reader of IBM's z/OS Java toolkit (JZOS): reads variable length
 * records, each preceded by its 4-byte record descriptor word (a big-endian 2-byte length that
 * counts the RDW itself, then 2 zero bytes), and hands out the record data without the RDW.
 */
public class RDWInputRecordStream {

	private final InputStream in;

	public RDWInputRecordStream(InputStream in) {
		this.in = in;
	}

	/**
	 * Copies the next record's data into the buffer; data beyond the buffer's length is skipped.
	 *
	 * @return the number of bytes copied, or -1 at the end of the stream
	 */
	public int read(byte[] buffer) throws IOException {
		int first = in.read();
		if (first == -1) {
			return -1;
		}
		byte[] rdw = new byte[4];
		rdw[0] = (byte) first;
		readFully(rdw, 1, 3);
		int length = (((rdw[0] & 0xFF) << 8) | (rdw[1] & 0xFF)) - 4;
		if (length < 0 || rdw[2] != 0 || rdw[3] != 0) {
			throw new IOException("invalid record descriptor word");
		}
		int copied = Math.min(length, buffer.length);
		readFully(buffer, 0, copied);
		for (int rest = length - copied; rest > 0; rest--) {
			if (in.read() == -1) {
				throw new EOFException("end of stream inside a record");
			}
		}
		return copied;
	}

	public void close() throws IOException {
		in.close();
	}

	private void readFully(byte[] buffer, int offset, int length) throws IOException {
		while (length > 0) {
			int n = in.read(buffer, offset, length);
			if (n == -1) {
				throw new EOFException("end of stream inside a record");
			}
			offset += n;
			length -= n;
		}
	}
}
