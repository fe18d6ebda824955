package com.ibm.jzos.fields;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Stand-in for the binary integer field of IBM's z/OS Java toolkit (JZOS): a big-endian two's
 * complement or unsigned integer of 1 to 8 bytes with an implied scale, read and written as
 * BigDecimal. The field sits at a fixed offset in the record; each call adds its buffer offset.
 */
public class BinaryAsBigDecimalField {

	private final int offset;
	private final int length;
	private final int scale;
	private final boolean signed;

	public BinaryAsBigDecimalField(int offset, int length, int scale, boolean signed) {
		this.offset = offset;
		this.length = length;
		this.scale = scale;
		this.signed = signed;
	}

	public BigDecimal getBigDecimal(byte[] buffer, int bufOffset) {
		byte[] bytes = new byte[length];
		System.arraycopy(buffer, offset + bufOffset, bytes, 0, length);
		BigInteger unscaled = signed ? new BigInteger(bytes) : new BigInteger(1, bytes);
		return new BigDecimal(unscaled, scale);
	}

	public void putBigDecimal(BigDecimal value, byte[] buffer, int bufOffset) {
		BigInteger unscaled = value.setScale(scale, RoundingMode.DOWN).unscaledValue();
		int bits = length * 8;
		boolean fits = signed ? unscaled.bitLength() < bits : unscaled.signum() >= 0 && unscaled.bitLength() <= bits;
		if (!fits) {
			throw new IllegalArgumentException("value " + value + " does not fit a " + (signed ? "signed" : "unsigned") + " binary field of " + length + " bytes");
		}
		int start = offset + bufOffset;
		for (int i = length - 1; i >= 0; i--) {
			buffer[start + i] = unscaled.byteValue();
			unscaled = unscaled.shiftRight(8);
		}
	}
}
