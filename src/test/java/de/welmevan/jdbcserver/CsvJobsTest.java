package de.welmevan.jdbcserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.jdom2.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DDL and DML jobs on CSV tablespaces as a client runs them through the socket, checked by their replies and
 * the CSV file's text once each statement is closed.
 */
class CsvJobsTest
{
  private static LocalServer server;
  private static SqlSession sql;

  @TempDir
  Path dir;

  @BeforeAll
  static void start() throws Exception
  {
    server = new LocalServer();
    sql = new SqlSession(server.connect(LocalServer.PASSWORD));
  }

  @AfterAll
  static void stop() throws Exception
  {
    sql.session.close();
    server.close();
  }

  private static String unique(String prefix)
  {
    return prefix + UUID.randomUUID().toString().substring(0, 6).toUpperCase();
  }

  private static BigDecimal n(String value)
  {
    return new BigDecimal(value);
  }

  @Test
  void csvTablespaceDdlWithOptions() throws Exception
  {
    String ts = unique("CT");
    String t = "APP." + unique("T");
    Path file = dir.resolve("t.csv");
    Element created = sql.execute("CREATE CSV TABLESPACE " + ts + " USES '" + file + "' ENCODING 'ISO-8859-1' STRICT COLDEL ';'"
        + " CHARDEL '''' DECPT ',' HEADER NO BOOLVALUES ('J', 'N') QUOTE ALL CACHESIZE 8 KB");
    assertEquals("tablespace", created.getAttributeValue("type"));
    assertEquals(ts, created.getAttributeValue("name"));
    sql.execute("CREATE TABLE " + t + " (ID INTEGER, NAME VARCHAR(10), PRICE DECIMAL(7, 2), OK BOOLEAN) IN " + ts);
    sql.execute("INSERT INTO " + t + " VALUES (1, 'Ä''x', 2.50, ?)", new Object[] {Boolean.TRUE});
    assertEquals("'1';'Ä''x';'2,50';'J'\n", Files.readString(file, StandardCharsets.ISO_8859_1));
    assertEquals(1, sql.select("SELECT ID FROM " + t + " WHERE NAME LIKE 'Ä''%'").size());

    Path utf8 = dir.resolve("u.csv");
    Element altered = sql.execute("ALTER TABLESPACE " + ts + " USES '" + utf8 + "' ENCODING 'UTF-8' COLDEL '|' QUOTE MINIMAL CACHESIZE 1 MB");
    assertEquals(ts, altered.getAttributeValue("name"));
    sql.execute("INSERT INTO " + t + " VALUES (2, 'Ö', 3, ?)", new Object[] {Boolean.FALSE});
    assertEquals("2|Ö|3|N\n", Files.readString(utf8, StandardCharsets.UTF_8));

    Element dropped = sql.execute("DROP TABLESPACE " + ts + " PURGE");
    assertEquals(ts, dropped.getAttributeValue("name"));
    assertFalse(Files.exists(utf8));
  }

  @Test
  void csvTableDdl() throws Exception
  {
    String name = unique("T");
    Path file = dir.resolve("b.csv");
    // a tablespace without a name is named after its file
    String ts = sql.execute("CREATE CSV TABLESPACE USES '" + file + "'").getAttributeValue("name");
    Element created = sql.execute("CREATE TABLE APP." + name + " (ID INTEGER NOT NULL, D VARCHAR(10)) IN FILE '" + file + "'");
    assertEquals(name, created.getAttributeValue("name"));
    assertEquals("APP", created.getAttributeValue("schema"));

    // a column altered to DATE gets its pattern, without which no statement on the table could be prepared
    sql.execute("ALTER TABLE APP." + name + " ALTER COLUMN D SET DATA TYPE DATE PATTERN 'dd.MM.yyyy'");
    assertEquals(name, sql.execute("ALTER TABLE APP." + name + " WHEN ID > 0").getAttributeValue("name"));
    assertEquals("1", sql.execute("INSERT INTO APP." + name + " VALUES (1, '2024-03-01')").getText());
    assertEquals("\"ID\",\"D\"\n1,01.03.2024\n", Files.readString(file));
    String catalog = Files.readString(Path.of("directory", ts + ".xml"));
    assertTrue(catalog.contains("<when>ID &gt; 0</when>") && catalog.contains("timestamp-pattern=\"dd.MM.yyyy\""), catalog);

    assertEquals("table", sql.execute("DROP TABLE APP." + name).getAttributeValue("type"));
    sql.execute("CREATE TABLE APP." + name + " (ID INTEGER) IN \"" + ts + "\"");
    sql.execute("DROP TABLESPACE '" + file + "'");
  }

  @Test
  void csvInsertUpdateDeleteAnswerCountsAndWriteTheFile() throws Exception
  {
    String ts = unique("CD");
    String t = "APP." + unique("T");
    Path file = dir.resolve("d.csv");
    sql.execute("CREATE CSV TABLESPACE " + ts + " USES '" + file + "' COLDEL ';' DECPT ',' HEADER YES BOOLVALUES ('J', 'N') QUOTE MINIMAL");
    sql.execute("CREATE TABLE " + t + " (ID INTEGER NOT NULL, NAME VARCHAR(10), PRICE DECIMAL(7, 2), OK BOOLEAN) IN " + ts);
    assertEquals("1", sql.execute("INSERT INTO " + t + " (ID, NAME, PRICE, OK) VALUES (1, 'a;b', 2.50, 'J')").getText());
    assertEquals("1", sql.execute("INSERT INTO " + t + " (ID, NAME) VALUES (2, 'c\"d')").getText());
    // MINIMAL quotes a value holding the column delimiter, so the row reads back as four columns
    assertEquals("ID;NAME;PRICE;OK\n1;\"a;b\";2,50;J\n2;\"c\"\"d\";;\n", Files.readString(file));

    assertEquals("1", sql.execute("UPDATE " + t + " SET PRICE = PRICE + 1, NAME = 'e' WHERE ID = 1").getText());
    assertEquals("ID;NAME;PRICE;OK\n1;e;3,50;J\n2;\"c\"\"d\";;\n", Files.readString(file));
    assertEquals("2", sql.execute("DELETE FROM " + t + " WHERE ID > 0").getText());
    assertEquals("ID;NAME;PRICE;OK\n", Files.readString(file));
    sql.execute("DROP TABLESPACE " + ts + " PURGE");
  }

  @Test
  void csvMinimalQuoteKeepsALineBreakInItsValue() throws Exception
  {
    String ts = unique("CQ");
    String t = "APP." + unique("T");
    Path file = dir.resolve("q.csv");
    sql.execute("CREATE CSV TABLESPACE " + ts + " USES '" + file + "' HEADER NO QUOTE MINIMAL");
    sql.execute("CREATE TABLE " + t + " (ID INTEGER, NAME VARCHAR(10)) IN " + ts);
    sql.execute("INSERT INTO " + t + " VALUES (?, ?)", new Object[] {n("1"), "a\nb"});
    assertEquals("1,\"a\nb\"\n", Files.readString(file));
    assertEquals("a\nb", sql.select("SELECT NAME FROM " + t).get(0)[0]);
    sql.execute("DROP TABLESPACE " + ts + " PURGE");
  }

  @Test
  void csvBatchWithParameterMarkers() throws Exception
  {
    String ts = unique("CM");
    String t = "APP." + unique("T");
    Path file = dir.resolve("m.csv");
    sql.execute("CREATE CSV TABLESPACE " + ts + " USES '" + file + "'");
    sql.execute("CREATE TABLE " + t + " (ID INTEGER, NAME VARCHAR(10), OK BOOLEAN) IN " + ts);
    assertEquals("1,1", sql.execute("INSERT INTO " + t + " VALUES (? + 10, ?, ?)",
        new Object[] {n("1"), "A", Boolean.TRUE}, new Object[] {n("2"), "B", Boolean.FALSE}).getText());
    assertEquals("1,0", sql.execute("UPDATE " + t + " SET NAME = ? WHERE ID = ?", new Object[] {"Z", n("12")}, new Object[] {"Y", n("9")}).getText());
    assertEquals("\"ID\",\"NAME\",\"OK\"\n11,\"A\",1\n12,\"Z\",0\n", Files.readString(file));
    assertEquals("0,1", sql.execute("DELETE FROM " + t + " WHERE ID = ?", new Object[] {n("9")}, new Object[] {n("11")}).getText());
    assertEquals("\"ID\",\"NAME\",\"OK\"\n12,\"Z\",0\n", Files.readString(file));

    // a constant before a marker: each marker takes its own value and announces the column its value goes into
    Element prepared = sql.prepare("INSERT INTO " + t + " (OK, NAME, ID) VALUES (?, 'M', ?)");
    List<Element> markers = prepared.getChild("parameter-markers").getChild("table-definition").getChildren("column-definition");
    assertEquals("OK ID", markers.get(0).getAttributeValue("name") + " " + markers.get(1).getAttributeValue("name"));
    sql.close(prepared.getAttributeValue("uuid"));
    assertEquals("1", sql.execute("INSERT INTO " + t + " (OK, NAME, ID) VALUES (?, 'M', ?)", new Object[] {Boolean.TRUE, n("8")}).getText());
    assertEquals("\"ID\",\"NAME\",\"OK\"\n12,\"Z\",0\n8,\"M\",1\n", Files.readString(file));
    // a marker left of a WHERE comparison, after a SET item with a constant, announces the column it is compared with
    prepared = sql.prepare("UPDATE " + t + " SET NAME = 'Q' WHERE ? = ID");
    assertEquals("ID", prepared.getChild("parameter-markers").getChild("table-definition").getChild("column-definition").getAttributeValue("name"));
    sql.close(prepared.getAttributeValue("uuid"));
    sql.execute("DROP TABLESPACE " + ts + " PURGE");
  }

  @Test
  void readOnlyTablespaceRefusesEachChangeWithItsCountAndException() throws Exception
  {
    String ts = unique("CR");
    String t = "APP." + unique("T");
    Path file = dir.resolve("r.csv");
    Files.writeString(file, "ID\n1\n");
    sql.execute("CREATE CSV TABLESPACE " + ts + " USES '" + file + "' READONLY");
    sql.execute("CREATE TABLE " + t + " (ID INTEGER) IN " + ts);
    for (String change : new String[] {"INSERT INTO " + t + " VALUES (2)", "UPDATE " + t + " SET ID = 3", "DELETE FROM " + t})
    {
      Element reply = sql.execute(change);
      assertEquals("-3", reply.getText());
      assertEquals("-150", reply.getChild("exception").getAttributeValue("sqlcode"), change);
    }
    assertEquals("ID\n1\n", Files.readString(file));
    sql.execute("DROP TABLESPACE " + ts);
  }
}
