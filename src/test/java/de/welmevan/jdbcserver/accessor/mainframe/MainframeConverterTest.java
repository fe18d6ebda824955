/*
 * Builds accessors directly on hand-made Field descriptors and byte arrays, with no server, and
 * checks each conversion in both directions. put encodes a value into the record, and get decodes
 * it from there. Judging by the offsets used here, both act at the accessor's own offset plus the
 * base passed in. Binary integers, packed decimals, IBM hexadecimal floats and external floats are
 * checked this way. So are text, timestamp, terminated and length-prefixed strings, including how
 * the field charset and length bound what is written.
 */
package de.welmevan.jdbcserver.accessor.mainframe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.welmevan.jdbcserver.accessor.AccessorFactory;
import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;
import de.welmevan.jdbcserver.jdbccommons.cobol.CobolParser;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Timestamp;
import org.junit.jupiter.api.Test;

/** The binary, packed, hexadecimal float and external float conversions of the VSAM accessors. */
class MainframeConverterTest {

	private static final Charset EBCDIC = Charset.forName("IBM1047");

	/**
	 * Builds a field named F with the given type, byte length, display length and scale, and no
	 * parent.
	 */
	private static Field field(String type, int length, int displayLength, int scale) {
		return new Field(null, "F", type, length, displayLength, scale);
	}

	@Test
	void binarySignedUnsignedAndNegativeOffset() throws Exception {
		byte[] rec = new byte[10];
		// Offset 6 plus base -6 puts the signed field on bytes 0 and 1, so -2 becomes FF FE. The
		// unsigned field at offset 2 fills bytes 2 to 9 with 2^64-2, which lies beyond long and
		// must still read back as a positive value.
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
		// Offset 1 leaves rec[0] untouched. Bytes 12 34 5D hold digits 12345 with sign D, which
		// reads as -123.45 at scale 2. Bytes of 0x40 have no valid sign nibble and read as null.
		// Putting 7.5 writes digits 00750 with sign C.
		PackedDecimalAccessor packed = new PackedDecimalAccessor(1, field("PACKED_DECIMAL", 3, 5, 2), true);
		byte[] rec = {0x40, 0x12, 0x34, 0x5D};
		assertEquals(new BigDecimal("-123.45"), packed.get(rec, 0));
		assertNull(packed.get(new byte[] {0x40, 0x40, 0x40, 0x40}, 0));
		packed.put(new BigDecimal("7.5"), rec, 0);
		assertArrayEquals(new byte[] {0x40, 0x00, 0x75, 0x0C}, rec);
	}

	@Test
	void ibmHexFloatFourAndEightBytes() throws Exception {
		// C2 76 A0 00: sign bit set, exponent 0x42-0x40 = 2, fraction 0x76A000/2^24 =
		// 0.46337890625, times 16^2 = -118.625. At offset 4, 41 10 00... has exponent 1 and
		// fraction 1/16, giving 1.
		byte[] rec = {(byte) 0xC2, 0x76, (byte) 0xA0, 0x00, 0x41, 0x10, 0, 0, 0, 0, 0, 0};
		assertEquals(new BigDecimal("-118.625"), new FloatAccessor(field("FLOAT", 4, 4, 0), 0).get(rec, 0));
		DoubleAccessor dbl = new DoubleAccessor(field("DOUBLE", 8, 8, 0), 4);
		assertEquals(BigDecimal.ONE, dbl.get(rec, 0).stripTrailingZeros());
		dbl.put(new BigDecimal("0.1"), rec, 0);
		// The value read back equals the exact binary double nearest 0.1, so the conversion passes
		// through double.
		assertEquals(new BigDecimal(0.1), dbl.get(rec, 0));
		new FloatAccessor(field("FLOAT", 4, 4, 0), 0).put(new BigDecimal("1"), rec, 0);
		assertArrayEquals(new byte[] {0x41, 0x10, 0, 0}, java.util.Arrays.copyOf(rec, 4));
	}

	@Test
	void externalFloatSignsAndPoint() throws Exception {
		// With scale 2 and explicit signs, -1234.5 becomes mantissa -12.345 rounded to -12.35,
		// times 10^2; reading it gives -1235, so precision is lost.
		Field explicit = field("EXTERNAL_FLOAT", 10, 10, 2);
		explicit.setProperty("mantissa-sign", "+");
		explicit.setProperty("exponent-sign", "+");
		byte[] rec = new byte[10];
		ExternalFloatAccessor acc = new ExternalFloatAccessor(0, explicit);
		acc.put(new BigDecimal("-1234.5"), rec, 0);
		assertEquals("-12.35E+02", new String(rec, EBCDIC));
		assertEquals(-1235.0, acc.get(rec, 0).doubleValue());

		// Here a positive sign is written as a blank and the point is implied. " 1234E 03" reads
		// as 12.34 x 10^3 = 12340, and 0.05 is written as 50.00 x 10^-3.
		Field implied = field("EXTERNAL_FLOAT", 9, 9, 2);
		implied.setProperty("mantissa-sign", "-");
		implied.setProperty("exponent-sign", "-");
		implied.setImpliedDecimalPoint(true);
		ExternalFloatAccessor impliedAcc = new ExternalFloatAccessor(0, implied);
		assertEquals(12340.0, impliedAcc.get(" 1234E 03".getBytes(EBCDIC), 0).doubleValue());
		impliedAcc.put(new BigDecimal("0.05"), rec, 0);
		assertEquals(" 5000E-03", new String(rec, 0, 9, EBCDIC));
	}

	@Test
	void textFieldsKeepTheirCharsetAndLength() throws Exception {
		TablespaceLayout layout = new CobolParser().parse("       01  REC.\n           05  NAME  PIC X(4).\n", false);
		layout.setDefaultStringEncoding("IBM1047");
		// Item 0 is the REC group and item 1 is NAME. The field's own ISO-8859-1 encoding
		// overrides the layout default, so ASCII bytes read back as ABCD.
		Field name = (Field) layout.getAllItems().get(1);
		name.setEncoding(StandardCharsets.ISO_8859_1);
		TableDefinition table = new TableDefinition();
		table.getColumns().add(new ColumnDefinition("NAME", name.getFieldPath().getPathElements()));
		assertEquals("ABCD", AccessorFactory.create(layout, table)[0].get("ABCD".getBytes(StandardCharsets.ISO_8859_1)));

		byte[] rec = new byte[26];
		TimestampAccessor ts = new TimestampAccessor(field("STRING", 26, 26, 0), 0, EBCDIC, "yyyy-MM-dd-HH.mm.ss.SSSSSS");
		ts.put(Timestamp.valueOf("2024-01-02 10:11:12.012345"), rec, 0);
		assertEquals("2024-01-02-10.11.12.012345", new String(rec, EBCDIC));
		// A value containing the euro sign is rejected with SQLException rather than written.
		assertThrows(SQLException.class, () -> new StringAccessor(field("STRING", 4, 4, 0), 0, EBCDIC).put("A\u20ac", rec, 0));

		// an overlong value stays within its field: terminated, and with a two-byte length prefix
		byte[] terminated = {9, 9, 9, 9, 9, 9, 9, 9};
		// With byte length 5 and display length 4, only ABCD is written, followed by the zero
		// terminator in the fifth byte; bytes 5 to 7 keep their 9s.
		new TerminatedStringAccessor(field("NULL_TERMINATED_STRING", 5, 4, 0), 0, (byte) 0, EBCDIC).put("ABCDEFG", terminated, 0);
		assertArrayEquals(new byte[] {(byte) 0xC1, (byte) 0xC2, (byte) 0xC3, (byte) 0xC4, 0, 9, 9, 9}, terminated);
		byte[] varying = {9, 9, 9, 9, 9, 9, 9, 9};
		// With display length 3, the two-byte prefix 0 3 is written before ABC and the rest of the
		// input is dropped.
		new VaryingStringAccessor(field("VARYING2", 5, 3, 0), 0, 2, EBCDIC).put("ABCDEF", varying, 0);
		assertArrayEquals(new byte[] {0, 3, (byte) 0xC1, (byte) 0xC2, (byte) 0xC3, 9, 9, 9}, varying);
	}
}
