package com.ibm.jzos.fields;

/**
 * Stand-in for the 8-byte hexadecimal floating point field of IBM's z/OS Java toolkit (JZOS): a
 * sign bit, a 7-bit base-16 exponent in excess 64 and a 56-bit fraction, big-endian. The field
 * sits at a fixed offset in the record; each call adds its buffer offset. The conversions are
 * shared with {@link IbmFloatField}.
 */
public class IbmDoubleField {

	private final int offset;

	public IbmDoubleField(int offset) {
		this.offset = offset;
	}

	public double getDouble(byte[] buffer, int bufOffset) {
		return fromIbm(readBits(buffer, offset + bufOffset, 8), 56);
	}

	public void putDouble(double value, byte[] buffer, int bufOffset) {
		writeBits(toIbm(value, 56), buffer, offset + bufOffset, 8);
	}

	static long readBits(byte[] buffer, int start, int length) {
		long bits = 0;
		for (int i = 0; i < length; i++) {
			bits = (bits << 8) | (buffer[start + i] & 0xFF);
		}
		return bits;
	}

	static void writeBits(long bits, byte[] buffer, int start, int length) {
		for (int i = length - 1; i >= 0; i--) {
			buffer[start + i] = (byte) bits;
			bits >>>= 8;
		}
	}

	/** value = sign * fraction * 16^(exponent-64) / 2^fractionBits */
	static double fromIbm(long bits, int fractionBits) {
		long fraction = bits & ((1L << fractionBits) - 1);
		int exponent = (int) (bits >>> fractionBits) & 0x7F;
		double value = Math.scalb((double) fraction, 4 * (exponent - 64) - fractionBits);
		return (bits >>> (fractionBits + 7) & 1) != 0 ? -value : value;
	}

	static long toIbm(double value, int fractionBits) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			throw new IllegalArgumentException("value " + value + " has no hexadecimal floating point form");
		}
		double abs = Math.abs(value);
		// Below 16^-65 the value underflows to zero.
		if (abs < Math.scalb(1.0, -260)) {
			return 0;
		}
		// Normalize so that 1/16 <= fraction < 1.
		int exponent = Math.floorDiv(Math.getExponent(abs), 4) + 1;
		long fraction = Math.round(Math.scalb(abs, fractionBits - 4 * exponent));
		if (fraction == 1L << fractionBits) {
			fraction >>>= 4;
			exponent++;
		}
		if (exponent + 64 > 127) {
			throw new IllegalArgumentException("value " + value + " is too large for hexadecimal floating point");
		}
		long sign = value < 0 ? 1L << (fractionBits + 7) : 0;
		return sign | ((long) (exponent + 64) << fractionBits) | fraction;
	}
}
