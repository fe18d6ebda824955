package de.welmevan.jdbcserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.welmevan.jdbcserver.jdbccomm.RemoteSession;
import de.welmevan.jdbcserver.jdbccommons.struct.CatalogManager;
import de.welmevan.jdbcserver.jdbccommons.struct.PermissionManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SELECTs on the SYSUBS directory tables through the statement and result-set commands.
 */
class CatalogRepositoryTest
{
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
      SqlSession sql = new SqlSession(s);
      sql.execute("CREATE CSV TABLESPACE " + ts + " USES '" + csv + "'");
      try
      {
        sql.execute("CREATE TABLE DIRTEST." + table + " (ID INTEGER NOT NULL, NAME VARCHAR(20)) IN " + ts);
        PermissionManager.getDefault().grantSelect(CatalogManager.getDefault().getTableDefinition("DIRTEST", table), admin, "DIRUSER");
        PermissionManager.getDefault().grantCreateTable(admin, "DIRUSER");

        List<Object[]> rows = sql.select("SELECT * FROM SYSUBS.SYSTABLESPACES WHERE TSNAME = '" + ts + "'");
        assertEquals(1, rows.size());
        assertEquals("CSV", rows.get(0)[2]);

        rows = sql.select("SELECT TBNAME, TSNAME, COLCOUNT FROM SYSUBS.SYSTABLES WHERE TBSCHEMA = 'DIRTEST'");
        assertArrayEquals(new Object[] {table, ts, new java.math.BigDecimal(2)}, rows.get(0));
        assertEquals(1, rows.size());

        rows = sql.select("SELECT COLNAME, COLTYPE, NULLS FROM SYSUBS.SYSCOLUMNS WHERE TBNAME = '" + table + "'");
        assertArrayEquals(new Object[] {"ID", "INTEGER", "N"}, rows.get(0));
        assertArrayEquals(new Object[] {"NAME", "VARCHAR", "Y"}, rows.get(1));
        assertEquals(2, rows.size());

        rows = sql.select("SELECT GRANTEE, SELECTAUTH, INSERTAUTH FROM SYSUBS.SYSTABAUTH WHERE TBNAME = '" + table + "'");
        assertArrayEquals(new Object[] {"DIRUSER", "Y", "N"}, rows.get(0));

        rows = sql.select("SELECT GRANTOR, SYSADMAUTH, CREATETBAUTH FROM SYSUBS.SYSUSERAUTH WHERE GRANTEE = 'DIRUSER'");
        assertArrayEquals(new Object[] {admin, "N", "Y"}, rows.get(0));

        assertEquals(-607, assertThrows(SQLException.class, () -> sql.execute("INSERT INTO SYSUBS.SYSTABLES (TBNAME) VALUES ('X')")).getErrorCode());
        assertEquals(-607, assertThrows(SQLException.class, () -> sql.execute("UPDATE SYSUBS.SYSTABLES SET TBNAME = 'X'")).getErrorCode());
        assertEquals(-204, assertThrows(SQLException.class, () -> sql.select("SELECT * FROM SYSUBS.SYSNOTHING")).getErrorCode());
      }
      finally
      {
        PermissionManager.getDefault().getUserPermissions().remove("DIRUSER");
        sql.execute("DROP TABLESPACE " + ts);
      }
    }
  }

  @Test
  void csvTablespaceWhoseCatalogLacksTheQuoteModeLoads(@TempDir Path dir) throws Exception
  {
    String ts = "QM" + UUID.randomUUID().toString().substring(0, 6).toUpperCase();
    Path csv = Files.writeString(dir.resolve("q.csv"), "ID\n");
    Path xml = Path.of("directory", ts + ".xml");
    try (LocalServer server = new LocalServer(); RemoteSession s = server.connect(LocalServer.PASSWORD))
    {
      SqlSession sql = new SqlSession(s);
      sql.execute("CREATE CSV TABLESPACE " + ts + " USES '" + csv + "'");
      try
      {
        Files.writeString(xml, Files.readString(xml).replaceFirst(" quote-mode=\"\\w+\"", ""));
        CatalogManager.reset();
        assertEquals(1, sql.select("SELECT * FROM SYSUBS.SYSTABLESPACES WHERE TSNAME = '" + ts + "'").size());
      }
      finally
      {
        Files.deleteIfExists(xml);
        CatalogManager.reset();
      }
    }
  }
}
