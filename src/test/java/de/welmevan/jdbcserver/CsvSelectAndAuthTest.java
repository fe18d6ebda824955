/*
 * Runs SQL through a real in-process server over the socket against one four-row CSV table,
 * checking results, reply metadata, privileges and error codes. One server, one super-user session
 * and one SqlSession are opened once and shared by every test. The tablespace and table are
 * created before the tests and dropped after them. Tests that create further objects or sessions
 * remove them themselves, so the shared table keeps its four rows. The error test ends by reading
 * the table again, which shows that the session still works after refused statements.
 */
package de.welmevan.jdbcserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welmevan.jdbcserver.jdbccomm.RemoteSession;
import de.welmevan.jdbcserver.jdbccommons.struct.PermissionManager;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.jdom2.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SELECT, GRANT/REVOKE and the SQL errors on a CSV tablespace, as a client sends them through the socket.
 */
class CsvSelectAndAuthTest
{
  /**
   * A random six-character suffix gives each run its own tablespace, table and user names.
   */
  private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
  private static final String TS = "SELTS" + SUFFIX;
  private static final String T = "APP.SEL" + SUFFIX;

  private static LocalServer server;
  private static RemoteSession session;
  private static SqlSession sql;

  @BeforeAll
  static void setUp(@TempDir Path dir) throws Exception
  {
    Path csv = dir.resolve("sel.csv");
    // The NOTE field is empty in rows 2 and 4, and the tests below treat those values as NULL.
    // PRICE keeps two decimals, matching DECIMAL(7, 2).
    Files.write(csv, Arrays.asList("1,\"ANNA\",10.50,\"X\"", "2,\"BERT\",20.00,", "3,\"CARL\",30.25,\"Y\"", "4,\"DORA\",5.00,"));
    server = new LocalServer();
    session = server.connect(LocalServer.PASSWORD);
    sql = new SqlSession(session);
    // HEADER NO makes the first line a data row, so all four lines become rows.
    sql.execute("CREATE CSV TABLESPACE " + TS + " USES '" + csv + "' HEADER NO");
    // Columns are declared in the same order as the CSV fields they read.
    sql.execute("CREATE TABLE " + T + " (ID INTEGER NOT NULL, NAME VARCHAR(10), PRICE DECIMAL(7, 2), NOTE VARCHAR(5)) IN " + TS);
  }

  @AfterAll
  static void tearDown() throws Exception
  {
    // The drops and the session close sit in try so that the server is closed in finally even if a
    // drop fails.
    try
    {
      sql.execute("DROP TABLE " + T);
      sql.execute("DROP TABLESPACE " + TS);
      session.close();
    }
    finally
    {
      server.close();
    }
  }

  /**
   * Joins the first value of each row with single spaces, for example "1 3" for rows 1 and 3. An
   * empty list gives "".
   */
  private static String ids(List<Object[]> rows)
  {
    StringBuilder sb = new StringBuilder();
    rows.forEach(r -> sb.append(r[0]).append(' '));
    return sb.toString().trim();
  }

  @Test
  void selectEvaluatesConditionsExpressionsAndFunctions() throws Exception
  {
    assertEquals("1 2 3 4", ids(sql.select("SELECT * FROM " + T)));
    // Row 1 passes (10.50 > 10 and the name is not BERT), row 2 fails on its name, row 3 passes
    // and row 4 fails on 5.00. ID IN (99) adds nothing.
    assertEquals("1 3", ids(sql.select("SELECT ID FROM " + T + " WHERE (PRICE > 10 AND NOT NAME = 'BERT') OR ID IN (99)")));
    assertEquals("2 4", ids(sql.select("SELECT ID FROM " + T + " WHERE NOTE IS NULL AND ID <> 5")));
    // Rows with a NULL NOTE are dropped even under NOT, because the comparison with NULL never
    // becomes true. Row 1 is excluded by its X, so only row 3 is left.
    assertEquals("3", ids(sql.select("SELECT ID FROM " + T + " WHERE NOT NOTE = 'X'")));
    // As above, NULL notes exclude rows 2 and 4. Rows 1 and 3 differ, so both match.
    assertEquals("1 3", ids(sql.select("SELECT ID FROM " + T + " WHERE NAME <> NOTE")));
    assertEquals("2", ids(sql.select("SELECT ID FROM " + T + " WHERE NAME LIKE 'BE%' OR ID >= 9")));
    assertEquals("1 2", ids(sql.select("SELECT ID FROM " + T + " FETCH FIRST 2 ROWS ONLY")));
    // Every name has length 4. Then 4 > 2 and 4 > 3 hold, while 4 > 4 and 4 > 5 do not, which
    // leaves "1 2".
    assertEquals("1 2", ids(sql.select("SELECT ID FROM " + T + " WHERE LENGTH(NAME) > ID + 1")));

    // With ID 4 and PRICE 5.00: 4*2+1 = 9; 5.00 < 10 gives LOW; SUBSTR from position 2 for two
    // characters gives OR; MAX yields 5.00 with its scale and MIN yields 4; BITAND(4, 3) is 0
    // because binary 100 and 011 share no bit.
    Object[] row = sql.select("SELECT ID * 2 + 1, CASE WHEN PRICE < 10 THEN 'LOW' ELSE 'HIGH' END, CASE ID WHEN 1 THEN 'ONE' ELSE 'MANY' END,"
        + " UPPER(LOWER(NAME)), LENGTH(NAME), SUBSTR(NAME, 2, 2), CONCAT(NAME, NAME), MAX(ID, PRICE), MIN(ID, PRICE), HEX(NAME),"
        + " STRIP(NAME), BITAND(ID, 3) FROM " + T + " WHERE ID = 4").get(0);
    assertEquals("[9, LOW, MANY, DORA, 4, OR, DORADORA, 5.00, 4, 444F5241, DORA, 0]", Arrays.asList(row).toString());
    // chained - and / go left to right
    assertEquals("[2, 5]", Arrays.asList(sql.select("SELECT ID - 1 - 1, 40 / ID / 2 FROM " + T + " WHERE ID = 4").get(0)).toString());
    // A NULL argument makes BITAND return NULL rather than failing.
    assertNull(sql.select("SELECT BITAND(ID, NULL) FROM " + T + " WHERE ID = 4").get(0)[0]);
    // PRICE 5.00 matches WHEN 5, so the simple CASE compares numbers regardless of scale.
    assertEquals("FIVE", sql.select("SELECT CASE PRICE WHEN 5 THEN 'FIVE' ELSE 'OTHER' END FROM " + T + " WHERE ID = 4").get(0)[0]);
    // a quotient with no exact decimal form is rounded
    assertEquals(new BigDecimal("1.333333333333333333333333333333333"), sql.select("SELECT ID / 3 FROM " + T + " WHERE ID = 4").get(0)[0]);
  }

  @Test
  void dateTimeAndTimestampLiteralsCompareWithTheirColumns(@TempDir Path dir) throws Exception
  {
    // Each CSV line holds an ID, a timestamp, a time and a date, written in the forms the literals
    // below use.
    Path csv = Files.write(dir.resolve("dt.csv"), Arrays.asList("1,2024-03-01-12:30:00.000,12:30:00,2024-03-01", "2,2024-05-01-08:00:00.000,08:00:00,2024-05-01"));
    sql.execute("CREATE CSV TABLESPACE DT" + SUFFIX + " USES '" + csv + "' HEADER NO");
    // DROP TABLE runs inside try and DROP TABLESPACE in finally, so the tablespace is removed even
    // when an assertion fails.
    try
    {
      sql.execute("CREATE TABLE APP.DT" + SUFFIX + " (ID INTEGER NOT NULL, TS TIMESTAMP, TM TIME, D DATE) IN DT" + SUFFIX);
      String select = "SELECT ID FROM APP.DT" + SUFFIX + " WHERE ";
      assertEquals("1", ids(sql.select(select + "TS = '2024-03-01-12:30:00.000'")));
      // Only row 1's 12:30 is later than ten o'clock. Row 2's 08:00 is not.
      assertEquals("1", ids(sql.select(select + "TM > '10:00:00'")));
      assertEquals("2", ids(sql.select(select + "D > '2024-04-01'")));
      // Only the IDs are checked here, so the test shows only that MAX accepts a DATE column and a
      // TO_DATE value.
      assertEquals("1 2", ids(sql.select("SELECT ID, MAX(D, TO_DATE('2024-04-01')) FROM APP.DT" + SUFFIX)));
      sql.execute("DROP TABLE APP.DT" + SUFFIX);
    }
    finally
    {
      sql.execute("DROP TABLESPACE DT" + SUFFIX);
    }
  }

  @Test
  void selectWithMarkersTakesTheValuesSentAfterExecute() throws Exception
  {
    // PREPARE alone returns parameter markers, each named and typed after the column it is
    // compared with.
    Element prepared = sql.prepare("SELECT NAME FROM " + T + " WHERE ID = ? OR PRICE < ?");
    List<Element> markers = prepared.getChild("parameter-markers").getChild("table-definition").getChildren("column-definition");
    assertEquals("ID INTEGER PRICE DECIMAL", markers.get(0).getAttributeValue("name") + " " + markers.get(0).getAttributeValue("type") + " "
        + markers.get(1).getAttributeValue("name") + " " + markers.get(1).getAttributeValue("type"));
    sql.close(prepared.getAttributeValue("uuid"));

    // SqlSession.select sends the parameter values after EXECUTE and before NEXT. ID = 1 picks
    // ANNA and PRICE < 6 picks DORA (5.00).
    List<Object[]> rows = sql.select("SELECT NAME FROM " + T + " WHERE ID = ? OR PRICE < ?", new BigDecimal(1), new BigDecimal("6"));
    assertEquals("ANNA DORA", ids(rows));

    // the same statement run again takes the new values
    String statement = sql.prepare("SELECT ID FROM " + T + " WHERE PRICE > ?").getAttributeValue("uuid");
    // For each price, the statement is executed first and the new value is set before fetching.
    // 10.00 yields rows 1, 2 and 3 (10.50, 20.00, 30.25), and 30.00 yields only row 3.
    for (String price : new String[] {"10.00", "30.00"})
    {
      String resultSet = sql.executePrepared(statement).getAttributeValue("uuid");
      sql.updateParameters(statement, new Object[] {new BigDecimal(price)});
      assertEquals(price.equals("10.00") ? "1 2 3" : "3", ids(sql.next(resultSet, 10)));
    }
    sql.close(statement);
  }

  @Test
  void nextReadsInBlocksPreviousIsRefusedAndTheReplyDescribesTheColumns() throws Exception
  {
    // PRICE * 2 has neither a name nor an alias.
    String statement = sql.prepare("SELECT ID AS KEY, NAME, PRICE * 2 FROM " + T).getAttributeValue("uuid");
    Element executed = sql.executePrepared(statement);
    String resultSet = executed.getAttributeValue("uuid");
    List<Element> columns = executed.getChild("table-definition").getChildren("column-definition");
    assertEquals(3, columns.size());
    assertEquals("ID INTEGER KEY", columns.get(0).getAttributeValue("name") + " " + columns.get(0).getAttributeValue("type") + " "
        + columns.get(0).getAttributeValue("label"));
    assertEquals("NAME VARCHAR 10", columns.get(1).getAttributeValue("name") + " " + columns.get(1).getAttributeValue("type") + " "
        + columns.get(1).getAttributeValue("length"));
    // An unnamed expression is named after its position, here the third column.
    assertEquals("COL003", columns.get(2).getAttributeValue("name"));
    // Only an aliased column carries a label.
    assertNull(columns.get(1).getAttributeValue("label"));

    // The first NEXT returns only the three rows requested.
    assertEquals("1 2 3", ids(sql.next(resultSet, 3)));
    // PREVIOUS is refused with an exception, but the cursor stays open: the next NEXT still
    // returns row 4.
    Exception previous = assertThrows(Exception.class, () -> sql.send(new Element("result-set").setAttribute("action", "PREVIOUS")
        .setAttribute("uuid", resultSet).setAttribute("connection-uuid", sql.connection)));
    assertTrue(previous.getMessage().contains("Unsupported result set action"), previous.getMessage());
    assertEquals("4", ids(sql.next(resultSet, 3)));
    // An exhausted cursor replies with empty text, which SqlSession.next turns into an empty list.
    assertTrue(sql.next(resultSet, 3).isEmpty());
    sql.close(statement);
  }

  @Test
  void theReplyTypesALiteralColumnByItsValue() throws Exception
  {
    String statement = sql.prepare("SELECT 2.50 FROM " + T).getAttributeValue("uuid");
    Element executed = sql.executePrepared(statement);
    Element column = executed.getChild("table-definition").getChild("column-definition");
    // The literal 2.50 has three digits, two of them after the point, so its length is 3 and its
    // scale is 2.
    assertEquals("DECIMAL 3 2", column.getAttributeValue("type") + " " + column.getAttributeValue("length") + " " + column.getAttributeValue("scale"));
    // The result set is closed before the statement, mirroring SqlSession.select.
    sql.send(new Element("result-set").setAttribute("action", "CLOSE").setAttribute("uuid", executed.getAttributeValue("uuid")));
    sql.close(statement);
  }

  @Test
  void grantAndRevokeDecideWhatAnotherUserMay() throws Exception
  {
    String user = "U" + SUFFIX;
    // The second user logs in with the super user's password, and then starts with no table
    // privileges.
    try (RemoteSession other = RemoteSession.connect("localhost", server.port, user, LocalServer.PASSWORD, false))
    {
      SqlSession userSql = new SqlSession(other);
      SQLException refused = assertThrows(SQLException.class, () -> userSql.select("SELECT ID FROM " + T));
      assertEquals(-551, refused.getErrorCode());

      // The EXECUTE reply text of the GRANT is "1".
      assertEquals("1", sql.execute("GRANT SELECT, UPDATE ON TABLE " + T + " TO " + user).getText());
      assertEquals(4, userSql.select("SELECT ID FROM " + T).size());
      // Only SELECT is revoked here. UPDATE stays granted until REVOKE ALL below.
      sql.execute("REVOKE SELECT ON " + T + " FROM " + user);
      assertEquals(-551, assertThrows(SQLException.class, () -> userSql.select("SELECT ID FROM " + T)).getErrorCode());
      sql.execute("GRANT ALL PRIVILEGES ON " + T + " TO " + user);
      assertEquals(4, userSql.select("SELECT ID FROM " + T).size());
      sql.execute("REVOKE ALL ON " + T + " FROM " + user);

      String ddl = "CREATE CSV TABLESPACE X" + SUFFIX + " USES 'x.csv'";
      assertEquals(-552, assertThrows(SQLException.class, () -> userSql.execute(ddl)).getErrorCode());
      // The server runs in this JVM, so its shared PermissionManager shows the grant right away.
      sql.execute("GRANT SYSADM, CREATETB, CREATETS, DROPTB, DROPTS TO " + user);
      assertTrue(PermissionManager.getDefault().getUserPermissions().get(user).isCreateTablespace());
      sql.execute("REVOKE SYSADM, CREATETB, CREATETS, DROPTB, DROPTS FROM " + user);
      assertEquals(-552, assertThrows(SQLException.class, () -> userSql.execute(ddl)).getErrorCode());
      // a user without SYSADM may not grant
      assertEquals(-552, assertThrows(SQLException.class, () -> userSql.execute("GRANT CREATETB TO " + user)).getErrorCode());
    }
  }

  @Test
  void sqlErrorsComeBackAsExceptionRepliesAndTheSessionGoesOn() throws Exception
  {
    // An unknown table fails at the SELECT, and its error code is checked.
    assertEquals(-204, assertThrows(SQLException.class, () -> sql.select("SELECT * FROM APP.NONE" + SUFFIX)).getErrorCode());
    // A misspelled keyword already fails at PREPARE, with SQLSTATE 42601.
    assertEquals("42601", assertThrows(SQLException.class, () -> sql.prepare("SELEKT * FROM " + T)).getSQLState());
    SQLException count = assertThrows(SQLException.class, () -> sql.prepare("INSERT INTO " + T + " (ID, NAME) VALUES (5)"));
    assertEquals(-117, count.getErrorCode());
    assertTrue(count.getMessage().contains("(1) does not match the number of columns (2)"), count.getMessage());
    // Without a column list the single value is compared against all four columns, and the same
    // code comes back.
    assertEquals(-117, assertThrows(SQLException.class, () -> sql.prepare("INSERT INTO " + T + " VALUES (5)")).getErrorCode());
    assertEquals(-205, assertThrows(SQLException.class, () -> sql.prepare("INSERT INTO " + T + " (ID, NOPE) VALUES (5, 1)")).getErrorCode());
    assertEquals(-205, assertThrows(SQLException.class, () -> sql.execute("ALTER TABLE " + T + " ALTER COLUMN NOPE SET DATA TYPE INTEGER")).getErrorCode());
    assertTrue(assertThrows(Exception.class, () -> sql.select("SELECT NOPE FROM " + T)).getMessage().contains("NOPE"));
    // A marker compared with an unknown column cannot be typed, and the message carries -418.
    assertTrue(assertThrows(Exception.class, () -> sql.prepare("SELECT ID FROM " + T + " WHERE NOPE = ?")).getMessage().contains("-418"));
    assertEquals(-607, assertThrows(SQLException.class, () -> sql.prepare("DELETE FROM SYSUBS.SYSTABLES")).getErrorCode());
    // After all these failures the same session still reads the four rows.
    assertEquals(4, sql.select("SELECT ID FROM " + T).size());
  }
}
