package com.ibm.jzos.fields;

/**
 * Stand-in for the 4-byte hexadecimal floating point field of IBM's z/OS Java toolkit (JZOS): a
 * sign bit, a 7-bit base-16 exponent in excess 64 and a 24-bit fraction, big-endian. The field
 * sits at a fixed offset in the record; each call adds its buffer offset.
 */
public class IbmFloatField {

	private final int offset;

	public IbmFloatField(int offset) {
		this.offset = offset;
	}

	public float getFloat(byte[] buffer, int bufOffset) {
		return (float) IbmDoubleField.fromIbm(IbmDoubleField.readBits(buffer, offset + bufOffset, 4), 24);
	}

	public void putFloat(float value, byte[] buffer, int bufOffset) {
		IbmDoubleField.writeBits(IbmDoubleField.toIbm(value, 24), buffer, offset + bufOffset, 4);
	}
}
