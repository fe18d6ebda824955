package com.ibm.jzos.fields;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Stand-in for the external (display) floating point field of IBM's z/OS Java toolkit (JZOS):
 * EBCDIC text laid out as mantissa sign, mantissa, 'E', exponent sign and two exponent digits.
 * The mantissa holds mantissaLen characters: its digits, plus a stored '.' unless the point is
 * implied, with scale digits after the point. As in a COBOL picture, a '+' sign position shows
 * '+' or '-', a '-' sign position shows ' ' or '-'. The field sits at a fixed offset in the
 * record; each call adds its buffer offset.
 */
public class ExternalFloatField {

	private static final int EBCDIC_ZERO = 0xF0;
	private static final byte EBCDIC_PLUS = 0x4E;
	private static final byte EBCDIC_MINUS = 0x60;
	private static final byte EBCDIC_SPACE = 0x40;
	private static final byte EBCDIC_POINT = 0x4B;
	private static final byte EBCDIC_E = (byte) 0xC5;

	private final int offset;
	private final int mantissaLen;
	private final int scale;
	private final boolean mantissaSignPlus;
	private final boolean exponentSignPlus;
	private final boolean impliedPoint;
	private final int integerDigits;

	public ExternalFloatField(int offset, int mantissaLen, int scale, boolean mantissaSignPlus, boolean exponentSignPlus, boolean impliedPoint) {
		this.offset = offset;
		this.mantissaLen = mantissaLen;
		this.scale = scale;
		this.mantissaSignPlus = mantissaSignPlus;
		this.exponentSignPlus = exponentSignPlus;
		this.impliedPoint = impliedPoint;
		this.integerDigits = mantissaLen - (impliedPoint ? 0 : 1) - scale;
	}

	public double getDouble(byte[] buffer, int bufOffset) {
		int pos = offset + bufOffset;
		boolean negative = isNegative(buffer[pos]);
		StringBuilder mantissa = new StringBuilder();
		for (int i = 1; i <= mantissaLen; i++) {
			byte b = buffer[pos + i];
			mantissa.append(b == EBCDIC_POINT && !impliedPoint ? '.' : digit(b));
		}
		if (buffer[pos + mantissaLen + 1] != EBCDIC_E) {
			throw new IllegalArgumentException("external float field lacks the exponent 'E'");
		}
		boolean negativeExponent = isNegative(buffer[pos + mantissaLen + 2]);
		int exponent = (digit(buffer[pos + mantissaLen + 3]) - '0') * 10 + digit(buffer[pos + mantissaLen + 4]) - '0';
		BigDecimal value = new BigDecimal(mantissa.toString());
		if (impliedPoint) {
			value = value.movePointLeft(scale);
		}
		value = value.scaleByPowerOfTen(negativeExponent ? -exponent : exponent);
		return negative ? -value.doubleValue() : value.doubleValue();
	}

	public void putDouble(double value, byte[] buffer, int bufOffset) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			throw new IllegalArgumentException("value " + value + " has no external float form");
		}
		BigDecimal abs = BigDecimal.valueOf(Math.abs(value));
		int exponent = 0;
		BigDecimal mantissa = BigDecimal.ZERO.setScale(scale);
		if (abs.signum() != 0) {
			// Put the leading digit in the first mantissa position.
			int leading = abs.precision() - abs.scale() - 1;
			exponent = leading - (integerDigits > 0 ? integerDigits - 1 : -1);
			mantissa = abs.scaleByPowerOfTen(-exponent).setScale(scale, RoundingMode.HALF_UP);
			if (mantissa.precision() - mantissa.scale() > integerDigits) {
				exponent++;
				mantissa = abs.scaleByPowerOfTen(-exponent).setScale(scale, RoundingMode.HALF_UP);
			}
		}
		if (Math.abs(exponent) > 99) {
			throw new IllegalArgumentException("value " + value + " needs an exponent beyond two digits");
		}
		String digits = mantissa.unscaledValue().toString();
		StringBuilder text = new StringBuilder();
		for (int i = digits.length(); i < integerDigits + scale; i++) {
			text.append('0');
		}
		text.append(digits);
		if (!impliedPoint) {
			text.insert(integerDigits, '.');
		}
		int pos = offset + bufOffset;
		buffer[pos] = value < 0 ? EBCDIC_MINUS : mantissaSignPlus ? EBCDIC_PLUS : EBCDIC_SPACE;
		for (int i = 0; i < mantissaLen; i++) {
			char c = text.charAt(i);
			buffer[pos + 1 + i] = c == '.' ? EBCDIC_POINT : (byte) (EBCDIC_ZERO + c - '0');
		}
		buffer[pos + mantissaLen + 1] = EBCDIC_E;
		buffer[pos + mantissaLen + 2] = exponent < 0 ? EBCDIC_MINUS : exponentSignPlus ? EBCDIC_PLUS : EBCDIC_SPACE;
		buffer[pos + mantissaLen + 3] = (byte) (EBCDIC_ZERO + Math.abs(exponent) / 10);
		buffer[pos + mantissaLen + 4] = (byte) (EBCDIC_ZERO + Math.abs(exponent) % 10);
	}

	private static boolean isNegative(byte sign) {
		if (sign == EBCDIC_MINUS) {
			return true;
		}
		if (sign == EBCDIC_PLUS || sign == EBCDIC_SPACE) {
			return false;
		}
		throw new IllegalArgumentException("external float field contains invalid sign: 0x" + Integer.toHexString(sign & 0xFF));
	}

	private static char digit(byte b) {
		int d = (b & 0xFF) - EBCDIC_ZERO;
		if (d < 0 || d > 9) {
			throw new IllegalArgumentException("external float field contains invalid digit: 0x" + Integer.toHexString(b & 0xFF));
		}
		return (char) ('0' + d);
	}
}
