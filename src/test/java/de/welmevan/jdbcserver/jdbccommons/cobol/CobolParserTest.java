/*
 * Parses COBOL copybooks into a TablespaceLayout and checks the name, offset, length and field
 * type of every item in order. The first copybook is in fixed format with sequence numbers and
 * covers binary, packed and zoned numbers, OCCURS, an 88 level and REDEFINES. The second uses free
 * indentation and has repeated or unnamed FILLER items.
 */
package de.welmevan.jdbcserver.jdbccommons.cobol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welmevan.jdbcserver.jdbccomm.struct.Field;
import de.welmevan.jdbcserver.jdbccomm.struct.Item;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;

import java.util.StringJoiner;

import org.junit.jupiter.api.Test;

class CobolParserTest {

    @Test
    void layoutAsMainframeCobolGivesIt() throws Exception {
        String copybook = String.join("\n",
                "000100* order record",
                "000200 01  ORDER-REC.",
                "000300     05  ORDER-KEY.",
                "000400         10  ORDER-NO     PIC 9(4) COMP.",
                "000500         10  AMOUNT       PIC S9(7)V99 COMP-3.",
                "000600     05  PRICE            PIC S9(5)V99.",
                "000700     05  TAGS             OCCURS 4 TIMES.",
                "000750         10  TAG          PIC X(3).",
                "000800     05  STATE            PIC X(4).",
                "000900         88  STATE-OPEN   VALUE 'OPEN'.",
                "001000     05  STATE-NO REDEFINES STATE PIC 9(4).",
                "001100     05  FLAG             PIC X.");
        TablespaceLayout layout = new CobolParser().parse(copybook, false);
        StringJoiner sj = new StringJoiner(" ");
        for (Item item : layout.getAllItems()) {
            sj.add(item.getName() + "@" + item.getPosition() + "+" + item.getLength()
                    + (item instanceof Field ? ":" + ((Field) item).getType() : ""));
        }
        // ORDER-NO PIC 9(4) COMP takes 2 bytes. S9(7)V99 COMP-3 holds 9 digits plus a sign in
        // (9+1)/2 = 5 bytes, so ORDER-KEY is 7. PRICE takes 7 zoned digits starting at 7. TAGS
        // starts at 14 and shows the length of one entry, and TAG's offset is relative to it; four
        // 3-byte entries reach 26. STATE-NO shares STATE's offset, the 88 level adds no item, and
        // FLAG at 30 makes the record 31 bytes.
        assertEquals("ORDER-REC@0+31 ORDER-KEY@0+7 ORDER-NO@0+2:UNSIGNED_SHORT AMOUNT@2+5:PACKED_DECIMAL"
                + " PRICE@7+7:EXTERNAL_DECIMAL TAGS@14+3 TAG@0+3:STRING STATE@26+4:STRING STATE-NO@26+4:EXTERNAL_DECIMAL"
                + " FLAG@30+1:STRING", sj.toString());
        // Index 4 is PRICE in the order above; V99 gives scale 2 with an implied, unstored decimal
        // point.
        Field price = (Field) layout.getAllItems().get(4);
        assertEquals(2, price.getScale());
        assertTrue(price.isImpliedDecimalPoint());
        // Index 5 is TAGS, whose OCCURS count becomes the maximum number of occurrences.
        assertEquals(4, layout.getAllItems().get(5).getMaximumOccurrences());
    }

    @Test
    void fillersAndFreeFormIndentation() throws Exception {
        // the first line is indented more than the others; FILLER may occur more than once in a group
        TablespaceLayout layout = new CobolParser().parse(String.join("\n",
                "  01 REC.",
                " 05 A PIC X.",
                " 05 FILLER PIC X(2).",
                " 05 B PIC X.",
                " 05 PIC X(3)."));
        StringJoiner sj = new StringJoiner(" ");
        for (Item item : layout.getAllItems()) {
            sj.add(item.getName() + "@" + item.getPosition() + "+" + item.getLength());
        }
        // The named FILLER and the unnamed PIC X(3) both become FILLER items. The lengths add up
        // as 1+2+1+3 = 7.
        assertEquals("REC@0+7 A@0+1 FILLER@1+2 B@3+1 FILLER@4+3", sj.toString());
    }

}
