package de.welmevan.jdbcserver.accessor.mainframe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.welmevan.jdbcserver.jdbccomm.struct.Field;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import org.junit.jupiter.api.Test;

/** The binary, packed, hexadecimal float and external float conversions of the VSAM accessors. */
class MainframeConverterTest {

	private static final Charset EBCDIC = Charset.forName("IBM1047");

	private static Field field(String type, int length, int displayLength, int scale) {
		return new Field(null, "F", type, length, displayLength, scale);
	}

	@Test
	void binarySignedUnsignedAndNegativeOffset() throws Exception {
		byte[] rec = new byte[10];
		BinaryNumberAccessor signed = new BinaryNumberAccessor(6, field("SHORT", 2, 4, 0), true);
		signed.put(new BigDecimal(-2), rec, -6);
		BinaryNumberAccessor unsigned = new BinaryNumberAccessor(2, field("UNSIGNED_LONG", 8, 18, 0), false);
		unsigned.put(new BigDecimal("18446744073709551614"), rec, 0);
		assertArrayEquals(new byte[] {-1, -2, -1, -1, -1, -1, -1, -1, -1, -2}, rec);
		assertEquals(new BigDecimal("18446744073709551614"), unsigned.get(rec, 0));
		assertEquals(new BigDecimal(-2), signed.get(rec, -6));
	}

	@Test
	void packedKnownValueInvalidSignAndWrite() throws Exception {
		PackedDecimalAccessor packed = new PackedDecimalAccessor(1, field("PACKED_DECIMAL", 3, 5, 2), true);
		byte[] rec = {0x40, 0x12, 0x34, 0x5D};
		assertEquals(new BigDecimal("-123.45"), packed.get(rec, 0));
		assertNull(packed.get(new byte[] {0x40, 0x40, 0x40, 0x40}, 0));
		packed.put(new BigDecimal("7.5"), rec, 0);
		assertArrayEquals(new byte[] {0x40, 0x00, 0x75, 0x0C}, rec);
	}

	@Test
	void ibmHexFloatFourAndEightBytes() throws Exception {
		byte[] rec = {(byte) 0xC2, 0x76, (byte) 0xA0, 0x00, 0x41, 0x10, 0, 0, 0, 0, 0, 0};
		assertEquals(new BigDecimal("-118.625"), new FloatAccessor(field("FLOAT", 4, 4, 0), 0).get(rec, 0));
		DoubleAccessor dbl = new DoubleAccessor(field("DOUBLE", 8, 8, 0), 4);
		assertEquals(BigDecimal.ONE, dbl.get(rec, 0).stripTrailingZeros());
		dbl.put(new BigDecimal("0.1"), rec, 0);
		assertEquals(new BigDecimal(0.1), dbl.get(rec, 0));
		new FloatAccessor(field("FLOAT", 4, 4, 0), 0).put(new BigDecimal("1"), rec, 0);
		assertArrayEquals(new byte[] {0x41, 0x10, 0, 0}, java.util.Arrays.copyOf(rec, 4));
	}

	@Test
	void externalFloatSignsAndPoint() throws Exception {
		Field explicit = field("EXTERNAL_FLOAT", 10, 10, 2);
		explicit.setProperty("mantissa-sign", "+");
		explicit.setProperty("exponent-sign", "+");
		byte[] rec = new byte[10];
		ExternalFloatAccessor acc = new ExternalFloatAccessor(0, explicit);
		acc.put(new BigDecimal("-1234.5"), rec, 0);
		assertEquals("-12.35E+02", new String(rec, EBCDIC));
		assertEquals(-1235.0, acc.get(rec, 0).doubleValue());

		Field implied = field("EXTERNAL_FLOAT", 9, 9, 2);
		implied.setProperty("mantissa-sign", "-");
		implied.setProperty("exponent-sign", "-");
		implied.setImpliedDecimalPoint(true);
		ExternalFloatAccessor impliedAcc = new ExternalFloatAccessor(0, implied);
		assertEquals(12340.0, impliedAcc.get(" 1234E 03".getBytes(EBCDIC), 0).doubleValue());
		impliedAcc.put(new BigDecimal("0.05"), rec, 0);
		assertEquals(" 5000E-03", new String(rec, 0, 9, EBCDIC));
	}
}
