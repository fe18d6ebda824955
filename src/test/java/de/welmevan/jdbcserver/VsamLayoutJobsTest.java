/*
 * Runs the server end to end over a session and checks how mainframe record layouts turn SQL rows
 * into bytes and back. Each test writes a COBOL copybook or PL/I declaration into a per-test
 * member folder, then tries CREATE TABLESPACE over an empty data file in the JUnit temporary
 * directory. The successful cases map columns to layout fields, insert rows, and check two things:
 * the raw first record and what SELECT returns. The data file holds each record as a four-byte
 * big-endian length followed by the record bytes, which firstRecordHex reads and one test appends
 * to by hand. start and stop give every test a fresh LocalServer, RemoteSession and SqlSession and
 * delete the member folder afterwards; tablespaces are dropped in finally blocks.
 */
package de.welmevan.jdbcserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welmevan.jdbcserver.jdbccomm.RemoteSession;
import de.welmevan.jdbcserver.jdbccomm.util.ComparableByteArray;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CREATE TABLESPACE over emulated VSAM files from COBOL copybooks and PL/I declarations, a table over each,
 * INSERT and SELECT, through a socket. The members sit in a folder relative to the working directory.
 */
class VsamLayoutJobsTest
{
  /**
   * A fresh directory per test holds the data files; the layout members live elsewhere, under the
   * working directory, because statements name them by the relative path that member returns.
   */
  @TempDir
  Path dir;

  /**
   * Six random upper-case hex characters keep the member folder and tablespace names apart between
   * runs; suffix 3F2A1B gives folder VLJOBS3F2A1B and tablespace V63F2A1B.
   */
  private final String suffix = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
  private final String members = "VLJOBS" + suffix;
  private LocalServer server;
  private RemoteSession session;
  private SqlSession sql;

  @BeforeEach
  void start() throws Exception
  {
    // createDirectory fails if the folder already exists, which the random suffix keeps from
    // happening.
    Files.createDirectory(Path.of(members));
    server = new LocalServer();
    session = server.connect(LocalServer.PASSWORD);
    sql = new SqlSession(session);
  }

  /**
   * The session is closed before its server, and the member folder is deleted last.
   */
  @AfterEach
  void stop() throws Exception
  {
    session.close();
    server.close();
    FileUtils.deleteDirectory(Path.of(members).toFile());
  }

  /**
   * Files.write truncates an existing file, so writing the same name twice in one test replaces
   * the content. The returned members/name path is what DESCRIBED BY expects.
   */
  private String member(String name, String... lines) throws Exception
  {
    Files.write(Path.of(members, name), List.of(lines));
    return members + "/" + name;
  }

  /**
   * ByteBuffer reads big-endian, so the leading int is the record length and exactly that many
   * bytes follow. Later records are ignored, and an empty file makes getInt throw
   * BufferUnderflowException.
   */
  private static String firstRecordHex(Path data) throws Exception
  {
    ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(data));
    byte[] record = new byte[b.getInt()];
    b.get(record);
    return HexFormat.of().formatHex(record).toUpperCase();
  }

  @Test
  void mainframeFieldTypesRoundTripAndHandWrittenRecordReads() throws Exception
  {
    // Field sizes add up to the record length used below: ID 4, AMOUNT 5 (nine digits plus a sign
    // nibble), QTY 7 zoned digits, RATE 8, RATE1 4 and NAME 10, giving 38.
    String copybook = member("REC6.CPY",
        "       01  REC6.",
        "           05  ID        PIC S9(9) COMP.",
        "           05  AMOUNT    PIC S9(7)V99 COMP-3.",
        "           05  QTY       PIC S9(5)V99.",
        "           05  RATE      COMP-2.",
        "           05  RATE1     COMP-1.",
        "           05  NAME      PIC X(10).");
    Path data = Files.createFile(dir.resolve("rec6.vsam"));
    String ts = "V6" + suffix;
    // ENCODING IBM-1047 makes the text field NAME be stored in EBCDIC.
    sql.execute("CREATE TABLESPACE " + ts + " USES '" + data + "' ENCODING 'IBM-1047' DESCRIBED BY COBOL '" + copybook + "'");
    try
    {
      sql.execute("CREATE TABLE APP.T" + ts + " (ID INTEGER USES 'REC6'.'ID', AMOUNT DECIMAL(9, 2) USES 'REC6'.'AMOUNT',"
          + " QTY DECIMAL(7, 2) USES 'REC6'.'QTY', RATE DOUBLE USES 'REC6'.'RATE', RATE1 FLOAT USES 'REC6'.'RATE1',"
          + " NAME CHAR(10) USES 'REC6'.'NAME') IN " + ts);
      // One statement with two parameter sets inserts two records. For 1234567.89 with scale 2,
      // the packed field holds digits 123456789 plus sign nibble C. For -12345.67, the zoned field
      // holds digits 1234567 with zone D on the last digit.
      sql.execute("INSERT INTO APP.T" + ts + " (ID, AMOUNT, QTY, RATE, RATE1, NAME) VALUES (?, ?, ?, ?, ?, ?)",
          new Object[] {new BigDecimal(1), new BigDecimal("1234567.89"), new BigDecimal("-12345.67"), new BigDecimal("0.5"), new BigDecimal("2.25"), "ALPHA"},
          new Object[] {new BigDecimal(-2), new BigDecimal("-0.05"), new BigDecimal("3.10"), new BigDecimal("100.125"), new BigDecimal("-1.5"), "BETA"});
      // binary, packed with sign C, zoned with the sign D in the last zone, IBM hex floats, EBCDIC text
      assertEquals("00000001" + "123456789C" + "F1F2F3F4F5F6D7" + "4080000000000000" + "41240000" + "C1D3D7C8C14040404040",
          firstRecordHex(data));

      // a record as a mainframe program writes it: packed -123.45, zoned -1.23 and +10.00 overpunched
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // The hand-made records use the same framing: a big-endian length of 38 before the bytes of
      // each record.
      new DataOutputStream(bytes).writeInt(38);
      // The fields follow the copybook order ID, AMOUNT, QTY, RATE, RATE1, NAME. The floats here
      // read back as 1 and 100 in the assertion below.
      bytes.write(HexFormat.of().parseHex("00000003" + "000012345D" + "F0F0F0F0F1F2D3" + "4110000000000000" + "42640000" + "C8C1D5C4404040404040"));
      new DataOutputStream(bytes).writeInt(38);
      // All-zero floats and an AMOUNT of zero with sign C; the last QTY byte C0 carries the
      // positive sign in its zone.
      bytes.write(HexFormat.of().parseHex("00000004" + "000000000C" + "F0F0F0F1F0F0C0" + "0000000000000000" + "00000000" + "40404040404040404040"));
      // The records are appended after the two inserted ones, so SELECT sees four records in file
      // order.
      Files.write(data, bytes.toByteArray(), StandardOpenOption.APPEND);

      List<Object[]> rows = sql.select("SELECT * FROM APP.T" + ts);
      assertEquals(4, rows.size());
      assertEquals("[1, 1234567.89, -12345.67, 0.5, 2.25, ALPHA     ]", Arrays.toString(rows.get(0)));
      assertEquals("[-2, -0.05, 3.10, 100.125, -1.5, BETA      ]", Arrays.toString(rows.get(1)));
      // Floats come back without trailing decimals, while CHAR(10) keeps its blank padding.
      assertEquals("[3, -123.45, -1.23, 1, 100, HAND      ]", Arrays.toString(rows.get(2)));
      // compareTo ignores scale, so the check holds whether QTY comes back as 10.00 or 10.0.
      assertEquals(0, new BigDecimal("10.00").compareTo((BigDecimal) rows.get(3)[2]));
    }
    finally
    {
      // Dropping in finally keeps the tablespace from outliving a failed assertion.
      sql.execute("DROP TABLESPACE " + ts);
    }
  }

  @Test
  void copybookLayoutAnswersInsertAndSelect() throws Exception
  {
    // sequence numbers in columns 1-6 and 73-80, as in a copy library member
    String copybook = member("ORDER.CPY",
        "000100* order record                                                    00000100",
        "000200 01  ORDER-REC.                                                   00000200",
        "000300     05  ORDER-KEY.                                               00000300",
        "000400         10  ORDER-NO     PIC 9(4) COMP.                          00000400",
        "000500         10  AMOUNT       PIC S9(7)V99 COMP-3.                    00000500",
        "000600     05  PRICE            PIC S9(5)V99.                           00000600",
        "000700     05  TAGS             OCCURS 2 TIMES.                         00000700",
        "000800         10  TAG          PIC X(3).                               00000800",
        "000900     05  STATE            PIC X(4).                               00000900",
        "001000     05  STATE-NO REDEFINES STATE PIC 9(4).                       00001000",
        "001100     05  FLAG             PIC X.                                  00001100");
    // The copybook above puts the record at 25 bytes; STATE and STATE-NO share the same four
    // bytes.
    Path data = Files.createFile(dir.resolve("order.vsam"));
    String ts = "V7" + suffix;
    sql.execute("CREATE TABLESPACE " + ts + " USES '" + data + "' ENCODING 'IBM-1047' DESCRIBED BY COBOL '" + copybook + "'");
    try
    {
      // This column prefix is shared by both tables. GROUP T expands the two TAGS occurrences into
      // numbered columns from the "TAG:T:" pattern, as the TAG002 catalog lookup below shows. That
      // makes seven values per row.
      String head = " (ORDER_NO SMALLINT USES 'ORDER-REC'.'ORDER-KEY'.'ORDER-NO', AMOUNT DECIMAL(9, 2) USES 'ORDER-REC'.'ORDER-KEY'.'AMOUNT',"
          + " PRICE DECIMAL(7, 2) USES 'ORDER-REC'.'PRICE', GROUP T USES 'ORDER-REC'.'TAGS' (\"TAG:T:\" CHAR(3) USES 'TAG'), ";
      // Table A reads the shared bytes as text STATE, while table N reads them as the zoned number
      // STATE-NO. The WHEN condition on FLAG decides which table a record belongs to.
      sql.execute("CREATE TABLE APP.A" + ts + head + "STATE CHAR(4) USES 'ORDER-REC'.'STATE', FLAG CHAR(1) USES 'ORDER-REC'.'FLAG') IN " + ts + " WHEN FLAG = 'A'");
      sql.execute("CREATE TABLE APP.N" + ts + head + "STATE_NO DECIMAL(4) USES 'ORDER-REC'.'STATE-NO', FLAG CHAR(1) USES 'ORDER-REC'.'FLAG') IN " + ts + " WHEN FLAG = 'N'");
      // ORDER-NO 42 is two binary bytes 002A. The tag value AB is padded with a blank to three
      // bytes.
      sql.execute("INSERT INTO APP.A" + ts + " VALUES (?, ?, ?, ?, ?, ?, ?)",
          new Object[] {new BigDecimal(42), new BigDecimal("-1234.56"), new BigDecimal("-123.45"), "AB", "XYZ", "OPEN", "A"});
      sql.execute("INSERT INTO APP.N" + ts + " VALUES (?, ?, ?, ?, ?, ?, ?)",
          new Object[] {new BigDecimal(7), new BigDecimal("0.01"), new BigDecimal("99999.99"), "Q", "R", new BigDecimal(815), "N"});
      // ORDER-NO@0+2 AMOUNT@2+5 PRICE@7+7 TAG(1)@14+3 TAG(2)@17+3 STATE/STATE-NO@20+4 FLAG@24+1
      assertEquals("002A" + "000123456D" + "F0F0F1F2F3F4D5" + "C1C240" + "E7E8E9" + "D6D7C5D5" + "C1", firstRecordHex(data));

      assertEquals("[42, -1234.56, -123.45, AB , XYZ, OPEN, A]", Arrays.toString(sql.select("SELECT * FROM APP.A" + ts).get(0)));
      // The file holds both records, yet table N returns only the one whose FLAG is N.
      List<Object[]> rows = sql.select("SELECT * FROM APP.N" + ts);
      assertEquals(1, rows.size());
      // STATE_NO 815 is written as zoned digits into the bytes table A reads as STATE.
      assertEquals("[7, 0.01, 99999.99, Q  , R  , 815, N]", Arrays.toString(rows.get(0)));

      // a column inside a GROUP keeps its own IF condition
      sql.execute("CREATE TABLE APP.I" + ts + " (FLAG CHAR(1) USES 'ORDER-REC'.'FLAG',"
          + " GROUP T USES 'ORDER-REC'.'TAGS' (\"TAG:T:\" CHAR(3) USES 'TAG' IF FLAG = 'A')) IN " + ts + " WHEN FLAG = 'I'");
      // EXISTENCE holds the IF condition stored for a column. TAG002 is the second column expanded
      // from the group.
      assertEquals("FLAG = 'A'", sql.select("SELECT EXISTENCE FROM SYSUBS.SYSCOLUMNS WHERE TBNAME = 'I" + ts + "' AND COLNAME = 'TAG002'").get(0)[0]);
    }
    finally
    {
      sql.execute("DROP TABLESPACE " + ts);
    }
  }

  @Test
  void brokenCopybookFailsTheStatement() throws Exception
  {
    String copybook = member("BAD.CPY", "       01  REC.", "           05  A  PIC X(5)", "           05  B  PIC X.");
    Path data = Files.createFile(dir.resolve("bad.vsam"));
    SQLException e = assertThrows(SQLException.class,
        () -> sql.execute("CREATE TABLESPACE B7" + suffix + " USES '" + data + "' DESCRIBED BY COBOL '" + copybook + "'"));
    // Both layout-parse failures surface as SQLException with error code -104.
    assertEquals(-104, e.getErrorCode());
    assertEquals("Failed to parse copy book: [3,12] unexpected '05' in the entry of A", e.getMessage());
  }

  @Test
  void pl1LayoutAnswersInsertAndSelect() throws Exception
  {
    String declaration = member("REC8.PLI",
        " DCL 1 REC8,                /* record */",
        "       2 ID       FIXED BIN(31),",
        "       2 AMOUNT   FIXED DEC(9,2),",
        "       2 NAME     CHAR(20) VAR,",
        "       2 FLAGS    BIT(8),",
        "       2 RATE     FLOAT DEC(6),",
        "       2 CODES    DIM(3) CHAR(2);");
    Path data = Files.createFile(dir.resolve("rec8.vsam"));
    String ts = "V8" + suffix;
    sql.execute("CREATE TABLESPACE " + ts + " USES '" + data + "' ENCODING 'IBM-1047' DESCRIBED BY PL1 '" + declaration + "'");
    try
    {
      // GROUP C over the three CODES elements yields CODE001 to CODE003, which the SELECT below
      // names.
      sql.execute("CREATE TABLE APP.T" + ts + " (ID INTEGER USES 'REC8'.'ID', AMOUNT DECIMAL(9, 2) USES 'REC8'.'AMOUNT',"
          + " NAME VARCHAR(20) USES 'REC8'.'NAME', FLAGS BINARY(1) USES 'REC8'.'FLAGS', RATE FLOAT USES 'REC8'.'RATE',"
          + " GROUP C USES 'REC8'.'CODES' (\"CODE:C:\" CHAR(2) USES 'CODES')) IN " + ts);
      // The first inserted record shows the varying NAME takes a two-byte length plus only the
      // text present, 0005 followed by five bytes for SMITH. Every later field sits right after
      // it, with no padding up to 20.
      sql.execute("INSERT INTO APP.T" + ts + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
          new Object[] {new BigDecimal(7), new BigDecimal("-1234567.89"), "SMITH", new ComparableByteArray(new byte[] {(byte) 0xA5}), new BigDecimal("0.125"), "AA", "BB", "CC"},
          new Object[] {new BigDecimal(-8), new BigDecimal("0.01"), "JONES JR", new ComparableByteArray(new byte[] {1}), new BigDecimal("-2.5"), "X", "Y", "Z"});
      // FIXED BIN(31) 4, FIXED DEC(9,2) 5, CHAR(20) VAR 2 + the text, BIT(8) 1, FLOAT DEC(6) 4, 3 x CHAR(2)
      assertEquals("00000007" + "123456789D" + "0005E2D4C9E3C8" + "A5" + "40200000" + "C1C1C2C2C3C3", firstRecordHex(data));

      // Only some columns are selected; the CHAR(2) codes keep blank padding ("X "), while the
      // VARCHAR name is returned as written.
      List<Object[]> rows = sql.select("SELECT ID, AMOUNT, NAME, RATE, CODE001, CODE003 FROM APP.T" + ts);
      assertEquals("[7, -1234567.89, SMITH, 0.125, AA, CC]", Arrays.toString(rows.get(0)));
      assertEquals("[-8, 0.01, JONES JR, -2.5, X , Z ]", Arrays.toString(rows.get(1)));
    }
    finally
    {
      sql.execute("DROP TABLESPACE " + ts);
    }
  }

  @Test
  void malformedPl1DeclarationFailsTheStatement() throws Exception
  {
    // The statement must fail with -104. Only the message prefix is compared, not the parser's
    // detail text.
    String declaration = member("BAD.PLI", " DCL 1 REC,", "   2 ID FIXED BIN,", "   2 NAME CHAR(5);");
    Path data = Files.createFile(dir.resolve("bad.vsam"));
    SQLException e = assertThrows(SQLException.class,
        () -> sql.execute("CREATE TABLESPACE B8" + suffix + " USES '" + data + "' DESCRIBED BY PL1 '" + declaration + "'"));
    assertEquals(-104, e.getErrorCode());
    // The actual message is passed along so a failed assertion shows it.
    assertTrue(e.getMessage().startsWith("Failed to parse PL/1 structure: Invalid syntax:"), e.getMessage());
  }
}
