package de.welmevan.jdbcserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.welmevan.jdbcserver.jdbccomm.RemoteSession;
import de.welmevan.jdbcserver.jdbccomm.transport.SimpleTransportable;
import de.welmevan.jdbcserver.jdbccommons.struct.CatalogManager;
import de.welmevan.jdbcserver.jdbccommons.struct.PermissionManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SELECTs on the SYSUBS directory tables through the statement and result-set commands.
 */
class CatalogRepositoryTest
{
  private RemoteSession session;
  private String connection;

  @Test
  void directoryTablesShowTheLiveCatalogFilteredByWhere(@TempDir Path dir) throws Exception
  {
    String suffix = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
    String ts = "DT" + suffix;
    String table = "T" + suffix;
    Path csv = Files.writeString(dir.resolve("t.csv"), "ID,NAME\n");
    String admin = PermissionManager.getDefault().getSuperUser();

    try (LocalServer server = new LocalServer(); RemoteSession s = server.connect(LocalServer.PASSWORD))
    {
      session = s;
      connection = send(new Element("connection").setAttribute("action", "OPEN")).getAttributeValue("uuid");
      execute("CREATE CSV TABLESPACE " + ts + " USES '" + csv + "'");
      try
      {
        execute("CREATE TABLE DIRTEST." + table + " (ID INTEGER NOT NULL, NAME VARCHAR(20)) IN " + ts);
        PermissionManager.getDefault().grantSelect(CatalogManager.getDefault().getTableDefinition("DIRTEST", table), admin, "DIRUSER");
        PermissionManager.getDefault().grantCreateTable(admin, "DIRUSER");

        List<Object[]> rows = select("SELECT * FROM SYSUBS.SYSTABLESPACES WHERE TSNAME = '" + ts + "'");
        assertEquals(1, rows.size());
        assertEquals("CSV", rows.get(0)[2]);

        rows = select("SELECT TBNAME, TSNAME, COLCOUNT FROM SYSUBS.SYSTABLES WHERE TBSCHEMA = 'DIRTEST'");
        assertArrayEquals(new Object[] {table, ts, new java.math.BigDecimal(2)}, rows.get(0));
        assertEquals(1, rows.size());

        rows = select("SELECT COLNAME, COLTYPE, NULLS FROM SYSUBS.SYSCOLUMNS WHERE TBNAME = '" + table + "'");
        assertArrayEquals(new Object[] {"ID", "INTEGER", "N"}, rows.get(0));
        assertArrayEquals(new Object[] {"NAME", "VARCHAR", "Y"}, rows.get(1));
        assertEquals(2, rows.size());

        rows = select("SELECT GRANTEE, SELECTAUTH, INSERTAUTH FROM SYSUBS.SYSTABAUTH WHERE TBNAME = '" + table + "'");
        assertArrayEquals(new Object[] {"DIRUSER", "Y", "N"}, rows.get(0));

        rows = select("SELECT GRANTOR, SYSADMAUTH, CREATETBAUTH FROM SYSUBS.SYSUSERAUTH WHERE GRANTEE = 'DIRUSER'");
        assertArrayEquals(new Object[] {admin, "N", "Y"}, rows.get(0));

        assertEquals(-607, assertThrows(SQLException.class, () -> execute("INSERT INTO SYSUBS.SYSTABLES (TBNAME) VALUES ('X')")).getErrorCode());
        assertEquals(-607, assertThrows(SQLException.class, () -> execute("UPDATE SYSUBS.SYSTABLES SET TBNAME = 'X'")).getErrorCode());
        assertEquals(-204, assertThrows(SQLException.class, () -> select("SELECT * FROM SYSUBS.SYSNOTHING")).getErrorCode());
      }
      finally
      {
        PermissionManager.getDefault().getUserPermissions().remove("DIRUSER");
        execute("DROP TABLESPACE " + ts);
      }
    }
  }

  private Element send(Element request) throws Exception
  {
    return session.send(request);
  }

  private Element prepare(String sql) throws Exception
  {
    Element prepare = new Element("connection").setAttribute("action", "PREPARE");
    prepare.addContent(new Element("sql").setText(sql));
    return send(prepare);
  }

  private void execute(String sql) throws Exception
  {
    String statement = prepare(sql).getAttributeValue("uuid");
    send(new Element("statement").setAttribute("action", "EXECUTE").setAttribute("uuid", statement));
    send(new Element("statement").setAttribute("action", "CLOSE").setAttribute("uuid", statement));
  }

  private List<Object[]> select(String sql) throws Exception
  {
    String statement = prepare(sql).getAttributeValue("uuid");
    String resultSet = send(new Element("statement").setAttribute("action", "EXECUTE").setAttribute("uuid", statement)).getAttributeValue("uuid");
    Element data = send(new Element("result-set").setAttribute("action", "NEXT").setAttribute("uuid", resultSet)
        .setAttribute("connection-uuid", connection).setAttribute("record-count", "1000"));
    send(new Element("result-set").setAttribute("action", "CLOSE").setAttribute("uuid", resultSet));
    send(new Element("statement").setAttribute("action", "CLOSE").setAttribute("uuid", statement));
    return data.getText().isEmpty() ? new ArrayList<>() : new SimpleTransportable<ArrayList<Object[]>>().deserialize(data.getText());
  }
}
