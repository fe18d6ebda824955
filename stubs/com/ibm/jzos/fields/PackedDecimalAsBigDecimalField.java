package com.ibm.jzos.fields;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Stand-in for the packed decimal field of IBM's z/OS Java toolkit (JZOS): precision digits, two
 * per byte, the last nibble being the sign (A, C, E, F positive; B, D negative), precision/2+1
 * bytes long, read and written as BigDecimal with the given scale. The field sits at a fixed
 * offset in the record; each call adds its buffer offset.
 */
public class PackedDecimalAsBigDecimalField {

	private final int offset;
	private final int precision;
	private final int scale;
	private final boolean signed;
	private final int length;

	public PackedDecimalAsBigDecimalField(int offset, int precision, int scale, boolean signed) {
		this.offset = offset;
		this.precision = precision;
		this.scale = scale;
		this.signed = signed;
		this.length = precision / 2 + 1;
	}

	public BigDecimal getBigDecimal(byte[] buffer, int bufOffset) {
		int start = offset + bufOffset;
		int sign = buffer[start + length - 1] & 0x0F;
		if (sign < 0x0A) {
			throw new IllegalArgumentException("packed field contains invalid sign: 0x" + Integer.toHexString(sign));
		}
		long value = 0;
		StringBuilder digits = precision > 18 ? new StringBuilder() : null;
		for (int i = 0; i < length * 2 - 1; i++) {
			int digit = (buffer[start + i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F;
			if (digit > 9) {
				throw new IllegalArgumentException("packed field contains invalid digit: 0x" + Integer.toHexString(digit));
			}
			if (digits != null) {
				digits.append((char) ('0' + digit));
			} else {
				value = value * 10 + digit;
			}
		}
		BigInteger unscaled = digits != null ? new BigInteger(digits.toString()) : BigInteger.valueOf(value);
		if (sign == 0x0B || sign == 0x0D) {
			unscaled = unscaled.negate();
		}
		return new BigDecimal(unscaled, scale);
	}

	public void putBigDecimal(BigDecimal value, byte[] buffer, int bufOffset) {
		BigInteger unscaled = value.setScale(scale, RoundingMode.DOWN).unscaledValue();
		if (!signed && unscaled.signum() < 0) {
			throw new IllegalArgumentException("negative value " + value + " for an unsigned packed field");
		}
		String digits = unscaled.abs().toString();
		if (digits.length() > precision) {
			throw new IllegalArgumentException("value " + value + " does not fit a packed field of " + precision + " digits and scale " + scale);
		}
		int nibbles = length * 2;
		int start = offset + bufOffset;
		int pad = nibbles - 1 - digits.length();
		for (int i = 0; i < length; i++) {
			buffer[start + i] = 0;
		}
		for (int i = 0; i < digits.length(); i++) {
			int n = pad + i;
			buffer[start + n / 2] |= (digits.charAt(i) - '0') << (n % 2 == 0 ? 4 : 0);
		}
		buffer[start + length - 1] |= !signed ? 0x0F : unscaled.signum() < 0 ? 0x0D : 0x0C;
	}
}
