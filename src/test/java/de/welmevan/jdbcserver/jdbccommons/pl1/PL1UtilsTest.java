/*
 * Parses PL/I DECLARE statements with PL1Utils into nested sections. Each field's type, offset,
 * length, display length, scale and dimension are checked through one joined string, so a failure
 * shows all the values at once. The cases cover common scalar attributes, names that are also
 * keywords, BASED on a structure, ALIGNED and bit strings, a UNION that closes the declaration,
 * and a refused field.
 */
package de.welmevan.jdbcserver.jdbccommons.pl1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.welmevan.jdbcserver.jdbccomm.struct.AbstractItem;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;
import de.welmevan.jdbcserver.jdbccomm.struct.Section;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class PL1UtilsTest {

  /**
   * parseItems returns an outer section whose items are the level-1 declarations, as the first
   * test shows.
   */
  private static Section parse(String... lines) throws Exception {
    return PL1Utils.getInstance().parseItems(Arrays.asList(lines));
  }

  private static void assertField(AbstractItem item, String name, String type, int pos, int len, int dlen, int scale, int occ) {
    Field f = (Field) item;
    assertEquals(name + " " + type + " " + pos + " " + len + " " + dlen + " " + scale + " " + occ,
        f.getName() + " " + f.getType() + " " + f.getPosition() + " " + f.getLength() + " " + f.getDisplayLength()
            + " " + f.getScale() + " " + f.getMaximumOccurrences());
  }

  @Test
  void structureGivesLayout() throws Exception {
    Section start = parse(
        "DCL 1 REC,                /* record */",
        "      2 ID       FIXED BIN(31),",
        "      2 AMOUNT   fixed dec(9,2),",
        "      2 NAME     CHAR(20) VAR,",
        "      2 FLAGS    BIT(8),",
        "      2 RATE     FLOAT DEC(6),",
        "      2 CODES    DIM(3) CHARACTER(2);");
    assertEquals(1, start.getItems().size());
    Section rec = (Section) start.getItems().get(0);
    assertEquals("REC", rec.getName());
    // The length adds up as ID 4 + AMOUNT 5 + NAME 22 + FLAGS 1 + RATE 4 + CODES 3×2 = 42.
    // dec(9,2) packs 9 digits and a sign into 5 bytes, and NAME is 20 chars plus a 2-byte length
    // prefix. That gives offsets 0, 4, 9, 31, 32 and 36.
    assertEquals(42, rec.getLength());
    List<AbstractItem> items = rec.getItems();
    assertEquals(6, items.size());
    assertField(items.get(0), "ID", "INTEGER", 0, 4, 31, 0, 1);
    assertField(items.get(1), "AMOUNT", "PACKED_DECIMAL", 4, 5, 9, 2, 1);
    assertField(items.get(2), "NAME", "VARYING2", 9, 22, 20, 0, 1);
    assertField(items.get(3), "FLAGS", "BINARY", 31, 1, 8, 0, 1);
    // FLOAT DEC(6) comes out as a 4-byte FLOAT, with the precision 6 kept as display length.
    assertField(items.get(4), "RATE", "FLOAT", 32, 4, 6, 0, 1);
    // DIM(3) before the type sets three occurrences, while the field length stays that of one
    // 2-byte element.
    assertField(items.get(5), "CODES", "STRING", 36, 2, 2, 0, 3);
  }

  @Test
  void keywordNamesAndStorageAttributeOnStructure() throws Exception {
    // BASED alone makes REC a section; names spelled like keywords stay names
    Section rec = (Section) parse("DCL 1 REC BASED(P), 2 VALUE CHAR(3), 2 BIT BIT(16), 2 DIM FIXED BIN(15);").getItems().get(0);
    assertField(rec.getItems().get(0), "VALUE", "STRING", 0, 3, 3, 0, 1);
    assertField(rec.getItems().get(1), "BIT", "BINARY", 3, 2, 16, 0, 1);
    // FIXED BIN(15) fits in 2 bytes and is typed SHORT, whereas BIN(31) in the first test gave a
    // 4-byte INTEGER.
    assertField(rec.getItems().get(2), "DIM", "SHORT", 5, 2, 15, 0, 1);
  }

  @Test
  void alignmentAttributesBitStringsAndUnions() throws Exception {
    Section rec = (Section) parse("DCL 1 R, 2 ID CHAR(2) ALIGNED, 2 F BIT(16), 2 U UNION, 3 A CHAR(4), 3 B FIXED BIN(31);").getItems().get(0);
    assertField(rec.getItems().get(0), "ID", "STRING", 0, 2, 2, 0, 1);
    // F starts at 2, directly after the two bytes of ID.
    assertField(rec.getItems().get(1), "F", "BINARY", 2, 2, 16, 0, 1);
    assertEquals(-1, rec.getItems().get(1).getAlignment());
    // the members of a union overlay each other, also when the union ends the declaration
    Section union = (Section) rec.getItems().get(2);
    // B overlays A at offset 0 and records A as the item it redefines; the union is 4 bytes, the
    // size of each member.
    assertField(union.getItems().get(1), "B", "INTEGER", 0, 4, 31, 0, 1);
    assertEquals("A", union.getItems().get(1).getRedefine());
    assertEquals(4, union.getLength());
    // a field with no string or numeric attribute is refused
    RuntimeException e = assertThrows(RuntimeException.class, () -> parse("DCL 1 R, 2 P(3) PIC '999';"));
    // The parser's own PL1declException arrives as the cause of the RuntimeException, so the test
    // checks the cause.
    assertInstanceOf(PL1declException.class, e.getCause());
  }

}
