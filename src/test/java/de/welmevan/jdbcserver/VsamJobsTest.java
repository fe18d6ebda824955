/*
 * Each test builds a fresh emulated KSDS in its temporary directory. It defines the cluster
 * through IDCAMS, appends length-prefixed records and registers a tablespace and table over them.
 * Those objects are dropped after each test. Most results are checked both through SELECT over the
 * server and by decoding the data file directly, so a change must show up in both. One server and
 * SqlSession are shared by the whole class. watch attaches a log handler whose collected lines
 * show which cursor served a query, and drop detaches it again.
 */
package de.welmevan.jdbcserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jzos.AccessMethodServices;
import com.ibm.jzos.fields.PackedDecimalAsBigDecimalField;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jdom2.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SQL jobs through the server on a VSAM tablespace off z/OS: an emulated KSDS (key ID, 4 bytes at 0)
 * defined through IDCAMS, laid out by a COBOL copybook (ID X(4), NAME X(6), PRICE S9(5)V99 COMP-3, QTY 9(2)V9).
 */
class VsamJobsTest {

    /**
     * Encodes the ID, NAME and QTY bytes written to the data file and decodes them in file().
     */
    private static final Charset EBCDIC = Charset.forName("IBM1047");
    /**
     * PRICE starts at offset 10 with 7 digits and scale 2, signed. Packed, that is 4 bytes, so ID
     * (4), NAME (6), PRICE (4) and QTY (3) add up to the 17-byte record size.
     */
    private static final PackedDecimalAsBigDecimalField PRICE = new PackedDecimalAsBigDecimalField(10, 7, 2, true);
    // The copybook, named relative to the working directory.
    private static final File COPYBOOK = new File("VSAMJOBS" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT) + ".CPY");
    /**
     * The leading part of the three-column queries.
     */
    private static final String ROWS = "SELECT ID, NAME, PRICE FROM ";
    private static LocalServer server;
    private static SqlSession sql;

    /**
     * Injected fresh for each test, so each test gets its own cluster file.
     */
    @TempDir
    Path dir;
    /**
     * data, table and tablespace are set by create and read by file() and drop. Every test must
     * therefore call create first.
     */
    private File data;
    private String table;
    private String tablespace;
    /**
     * Collects "logger name, space, message" for each record passed to the handler while watch is
     * in effect.
     */
    private final List<String> log = new ArrayList<>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getLoggerName() + " " + record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /**
     * The copybook is written before the server starts, and CREATE TABLESPACE names it relative to
     * the working directory.
     */
    @BeforeAll
    static void start() throws Exception {
        Files.write(COPYBOOK.toPath(), List.of("       01  ITEM-REC.", "           05  ITEM-ID  PIC X(4).",
                "           05  NAME     PIC X(6).", "           05  PRICE    PIC S9(5)V99 COMP-3.", "           05  QTY      PIC 9(2)V9."));
        server = new LocalServer();
        sql = new SqlSession(server.connect(LocalServer.PASSWORD));
    }

    /**
     * The copybook is deleted last, after the server has shut down.
     */
    @AfterAll
    static void stop() throws Exception {
        sql.session.close();
        server.close();
        Files.delete(COPYBOOK.toPath());
    }

    @AfterEach
    void drop() throws Exception {
        // Removing the handler and setting the level back to null makes the package logger inherit
        // its level again, so logging does not leak into later tests.
        Logger.getLogger("de.welmevan.jdbcserver").removeHandler(handler);
        Logger.getLogger("de.welmevan.jdbcserver").setLevel(null);
        sql.execute("DROP TABLE " + table);
        sql.execute("DROP TABLESPACE " + tablespace);
    }

    /** A KSDS with the given rows "ID NAME PRICE [QTY]", its tablespace (with the given options) and table. */
    private void create(String options, String... rows) throws Exception {
        // The property makes the emulated IDCAMS place the cluster in this test's directory, where
        // the data file is then looked up. It is cleared in finally so that it affects nothing
        // else.
        System.setProperty("zos.datasets", dir.toString());
        try {
            AccessMethodServices ams = new AccessMethodServices();
            // Defines a key of 4 bytes at offset 0, with every record exactly 17 bytes long.
            ams.addInputLine("DEFINE CLUSTER (NAME(ITEMS.KSDS) INDEXED KEYS(4 0) RECORDSIZE(17 17))");
            // A nonzero return code fails the test and shows the IDCAMS output.
            assertEquals(0, ams.execute(), ams.getOutputLines());
        } finally {
            System.clearProperty("zos.datasets");
        }
        data = dir.resolve("ITEMS.KSDS").toFile();
        // The file is opened for appending, so the records go after whatever DEFINE left in it.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(data, true))) {
            for (String row : rows) {
                String[] v = row.split(" ");
                byte[] record = new byte[17];
                // QTY holds one decimal as three zoned digits. "0.2" becomes 2, written "002"; "2"
                // becomes "020"; a missing QTY becomes "000".
                String qty = String.format("%03d", new BigDecimal(v.length > 3 ? v[3] : "0").movePointRight(1).intValue());
                // ID is padded to 4 and NAME to 6 characters, so the two fill bytes 0 to 9.
                System.arraycopy(String.format("%-4s%-6s", v[0], v[1]).getBytes(EBCDIC), 0, record, 0, 10);
                System.arraycopy(qty.getBytes(EBCDIC), 0, record, 14, 3);
                PRICE.putBigDecimal(new BigDecimal(v[2]), record, 0);
                out.writeInt(record.length);
                out.write(record);
            }
        }
        String suffix = UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
        tablespace = "VJ" + suffix;
        table = "VJ.T" + suffix;
        // The options, such as READONLY or DFSORT THRESHOLD 2, go between ENCODING and DESCRIBED
        // BY.
        sql.execute("CREATE TABLESPACE " + tablespace + " USES '" + data.getAbsolutePath() + "' ENCODING 'IBM1047' "
                + options + " DESCRIBED BY COBOL '" + COPYBOOK.getName() + "'");
        sql.execute("CREATE TABLE " + table + " (ID CHAR(4) USES 'ITEM-REC'.'ITEM-ID', NAME CHAR(6) USES 'ITEM-REC'.'NAME',"
                + " PRICE DECIMAL(7, 2) USES 'ITEM-REC'.'PRICE', QTY DECIMAL(3, 1) USES 'ITEM-REC'.'QTY') IN " + tablespace);
    }

    /** Rows of a SELECT as "ID NAME PRICE" (or the single column). */
    private List<String> select(String sqlText, Object... parameters) throws Exception {
        List<String> rows = new ArrayList<>();
        for (Object[] row : sql.select(sqlText, parameters)) {
            StringBuilder sb = new StringBuilder();
            for (Object value : row) {
                // Values are trimmed so that CHAR padding does not show, and joined by single
                // spaces.
                sb.append(sb.length() == 0 ? "" : " ").append(value.toString().trim());
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    /** The records of the data file as "ID NAME PRICE". */
    private List<String> file() throws Exception {
        // Reads records until the length read hits end of file. QTY is not decoded.
        List<String> rows = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(data))) {
            for (;;) {
                byte[] record = new byte[in.readInt()];
                in.readFully(record);
                rows.add(new String(record, 0, 4, EBCDIC) + " " + new String(record, 4, 6, EBCDIC).trim() + " " + PRICE.getBigDecimal(record, 0));
            }
        } catch (EOFException end) {
            return rows;
        }
    }

    /**
     * FINE level is needed for the cursor log lines the tests check.
     */
    private void watch() {
        Logger.getLogger("de.welmevan.jdbcserver").setLevel(Level.FINE);
        Logger.getLogger("de.welmevan.jdbcserver").addHandler(handler);
    }

    @Test
    void insertAddsToTheRowsAlreadyThere() throws Exception {
        create("", "A001 APPLE 1.00", "A002 PEAR 2.00");
        // The three values fill the markers through the parameter set that SqlSession.execute
        // sends before EXECUTE.
        sql.execute("INSERT INTO " + table + " (ID, NAME, PRICE) VALUES (?, ?, ?)", new Object[]{"A003", "PLUM", new BigDecimal("3.50")});
        assertEquals(List.of("A001 APPLE 1.00", "A002 PEAR 2.00", "A003 PLUM 3.50"), select(ROWS + table));
        // The new record is appended after the existing two in the data file.
        assertEquals(List.of("A001 APPLE 1.00", "A002 PEAR 2.00", "A003 PLUM 3.50"), file());
    }

    @Test
    void tableWhenConditionComparesACharacterFieldWithoutItsPadding() throws Exception {
        create("", "A001 APPLE 1.00", "A002 PEAR 2.00");
        // The IF makes PRICE NULL except where NAME is PEAR. The WHEN admits every row but PLUM.
        // So only the PEAR row has a price, although NAME is stored padded to six characters.
        sql.execute("CREATE TABLE " + table + "Q (ID CHAR(4) USES 'ITEM-REC'.'ITEM-ID', NAME CHAR(6) USES 'ITEM-REC'.'NAME', PRICE DECIMAL(7, 2) USES 'ITEM-REC'.'PRICE' IF NAME = 'PEAR') IN " + tablespace + " WHEN NAME <> 'PLUM'");
        try {
            assertEquals(List.of("A002 PEAR 2.00"), select(ROWS + table + "Q WHERE PRICE IS NOT NULL"));
        } finally {
            sql.execute("DROP TABLE " + table + "Q");
        }
        // Narrowing the main table's condition leaves the same single row.
        sql.execute("ALTER TABLE " + table + " WHEN NAME = 'PEAR'");
        assertEquals(List.of("A002 PEAR 2.00"), select(ROWS + table));
    }

    @Test
    void readOnlyTablespaceRefusesChanges() throws Exception {
        create("READONLY", "A001 APPLE 1.00");
        // The refusal comes back as an exception element in the EXECUTE reply rather than as a
        // thrown SQLException.
        Element reply = sql.execute("INSERT INTO " + table + " (ID, NAME, PRICE) VALUES ('A002', 'PEAR', 2.00)");
        assertEquals("-150", reply.getChild("exception").getAttributeValue("sqlcode"));
        assertEquals(List.of("A001 APPLE 1.00"), file());
    }

    @Test
    void updateWhereChangesOnlyTheMatchingRecords() throws Exception {
        create("", "A001 APPLE 1.00", "A002 PEAR 2.00", "A003 APPLE 3.00");
        // Both APPLE rows gain 0.25 (1.00 to 1.25, 3.00 to 3.25), and PEAR keeps 2.00.
        sql.execute("UPDATE " + table + " SET PRICE = PRICE + ? WHERE NAME = ?", new Object[]{new BigDecimal("0.25"), "APPLE"});
        assertEquals(List.of("A001 APPLE 1.25", "A002 PEAR 2.00", "A003 APPLE 3.25"), select(ROWS + table));
        assertEquals(List.of("A001 APPLE 1.25", "A002 PEAR 2.00", "A003 APPLE 3.25"), file());
    }

    @Test
    void deleteWhereRemovesOnlyTheMatchingRecords() throws Exception {
        create("", "A001 APPLE 1.00", "A002 PEAR 2.00", "A003 APPLE 3.00", "A004 PLUM 4.00");
        sql.execute("DELETE FROM " + table + " WHERE NAME = ?", new Object[]{"APPLE"});
        assertEquals(List.of("A002 PEAR 2.00", "A004 PLUM 4.00"), select(ROWS + table));
        assertEquals(List.of("A002 PEAR 2.00", "A004 PLUM 4.00"), file());
    }

    @Test
    void selectByKeyTakesTheIndexPath() throws Exception {
        create("", "A001 APPLE 1.00", "A002 PEAR 2.00", "A003 PLUM 3.00");
        watch();
        assertEquals(List.of("A002 PEAR 2.00"), select(ROWS + table + " WHERE ID = 'A002'"));
        // A log line from IndexFileCursor shows that the equality on the key was served through
        // the index.
        assertTrue(log.stream().anyMatch(m -> m.startsWith("de.welmevan.jdbcserver.cursor.IndexFileCursor")), log.toString());
    }

    @Test
    void keyComparedWithATimeOrTimestampLiteralTakesTheIndexPath() throws Exception {
        // The ID bytes hold the times as HHmm text, such as "1230".
        create("", "0800 EARLY 1.00", "1230 NOON 2.00");
        String time = table + "M";
        String stamp = table + "S";
        // TIME with pattern HHmm reads "1230" as 12:30:00, which matches the literal.
        sql.execute("CREATE TABLE " + time + " (TM TIME PATTERN 'HHmm' USES 'ITEM-REC'.'ITEM-ID', NAME CHAR(6) USES 'ITEM-REC'.'NAME') IN " + tablespace + " WHEN NAME IS NOT NULL");
        // A TIMESTAMP pattern with no date fields leaves the date at the epoch start, which is why
        // the literal carries that day.
        sql.execute("CREATE TABLE " + stamp + " (TS TIMESTAMP PATTERN 'HHmm' USES 'ITEM-REC'.'ITEM-ID', NAME CHAR(6) USES 'ITEM-REC'.'NAME') IN " + tablespace + " WHEN NAME IS NOT NULL");
        try {
            assertEquals(List.of("NOON"), select("SELECT NAME FROM " + time + " WHERE TM = '12:30:00'"));
            assertEquals(List.of("NOON"), select("SELECT NAME FROM " + stamp + " WHERE TS = '1970-01-01-12:30:00.000'"));
        } finally {
            sql.execute("DROP TABLE " + time);
            sql.execute("DROP TABLE " + stamp);
        }
    }

    /**
     * Only A003 and A005 carry a QTY, 0.2 and 2. The others are stored as zero.
     */
    private static final String[] SORT_ROWS = {"A001 APPLE 12.00", "A002 PEAR 0.12", "A003 APPLE 3.50 0.2", "A004 PLUM 12.00", "A005 PEAR 7.00 2"};

    @Test
    void orderByOneColumnAscendingAnotherDescending() throws Exception {
        create("DFSORT", SORT_ROWS);
        // Names ascend, and within APPLE and within PEAR the prices descend: 12.00 before 3.50,
        // and 7.00 before 0.12.
        assertEquals(List.of("A001 APPLE 12.00", "A003 APPLE 3.50", "A005 PEAR 7.00", "A002 PEAR 0.12", "A004 PLUM 12.00"),
                select(ROWS + table + " ORDER BY NAME ASC, PRICE DESC"));
    }

    @Test
    void distinctReturnsEachValueOnce() throws Exception {
        create("DFSORT", SORT_ROWS);
        assertEquals(List.of("APPLE", "PEAR", "PLUM"), select("SELECT DISTINCT NAME FROM " + table));
    }

    @Test
    void whereOnTheDfsortPathComparesScaledPackedAndZonedValues() throws Exception {
        // PRICE = 12 matches A001 and A004 through the packed field. QTY = 2 matches A005 through
        // its zoned "020" at scale 1.
        create("DFSORT THRESHOLD 2", SORT_ROWS);
        watch();
        assertEquals(List.of("A001 APPLE 12.00", "A004 PLUM 12.00", "A005 PEAR 7.00"), select(ROWS + table + " WHERE PRICE = 12 OR QTY = 2"));
        // The log line from SortedCursor starting with DFSORT shows that the filter ran on the
        // sort path.
        assertTrue(log.stream().anyMatch(m -> m.startsWith("de.welmevan.jdbcserver.cursor.SortedCursor DFSORT")), log.toString());
    }

    @Test
    void whereOnTheDfsortPathMatchesQuotesFractionsAndColumnComparisons() throws Exception {
        create("DFSORT THRESHOLD 2", "A001 O'NEIL 1.00", "A002 PEAR 2.00 0.5", "A003 APPLE 3.00 0.2", "A004 PEAR 4.00 2");
        // The doubled quote in the literal must match the single quote stored in the name.
        assertEquals(List.of("A001 O'NEIL 1.00"), select(ROWS + table + " WHERE NAME = 'O''NEIL'"));
        // A001 has QTY 0 and A003 has 0.2, both below 0.25. A002's 0.5 and A004's 2 are not.
        assertEquals(List.of("A001 O'NEIL 1.00", "A003 APPLE 3.00"), select(ROWS + table + " WHERE QTY < 0.25"));
        // NAME never equals ID in these rows, so only PRICE = 3 selects A003.
        assertEquals(List.of("A003 APPLE 3.00"), select(ROWS + table + " WHERE (PRICE = 3 OR NAME = ID)"));
    }

    @Test
    void alterTablespaceTakesAPl1Description() throws Exception {
        create("", "A001 APPLE 1.00");
        // The PL/I structure has the same field sizes as the copybook, with FIXED DEC(7,2) taking
        // PRICE's four packed bytes.
        Path pli = Files.write(dir.resolve("item.pli"), List.of(" DCL 1 REC,", "   2 ID CHAR(4),", "   2 NAME CHAR(6),", "   2 PRICE FIXED DEC(7,2),", "   2 QTY CHAR(3);"));
        sql.execute("ALTER TABLESPACE " + tablespace + " DESCRIBED BY PL1 '" + pli + "'");
        // Columns now name items of the PL/I structure REC, not of ITEM-REC.
        sql.execute("CREATE TABLE " + table + "P (ID CHAR(4) USES 'REC'.'ID', NAME CHAR(6) USES 'REC'.'NAME') IN " + tablespace + " WHEN ID = 'A001'");
        try {
            assertEquals(List.of("A001 APPLE"), select("SELECT ID, NAME FROM " + table + "P"));
        } finally {
            sql.execute("DROP TABLE " + table + "P");
        }
    }

    @Test
    void whereOnTheDfsortPathKeepsAnOrInTheTableConditionWhole() throws Exception {
        create("DFSORT THRESHOLD 2", SORT_ROWS);
        sql.execute("ALTER TABLE " + table + " WHEN ID = 'A003' OR ID = 'A004'");
        // Only A004 both has an ID in the table condition and a price above 5. If the OR were not
        // kept grouped, A003 (3.50) could be let through by ID = 'A003' alone.
        assertEquals(List.of("A004 PLUM 12.00"), select(ROWS + table + " WHERE PRICE > 5"));
    }
}
