package de.welmevan.jdbcserver;

import de.welmevan.jdbcserver.cursor.Cursor;
import de.welmevan.jdbcserver.cursor.VirtualCursor;
import de.welmevan.jdbcserver.evaluation.ExpressionEvaluator;
import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TablePermission;
import de.welmevan.jdbcserver.jdbccomm.struct.UserPermission;
import de.welmevan.jdbcserver.jdbccommons.struct.CatalogManager;
import de.welmevan.jdbcserver.jdbccommons.struct.PermissionManager;
import de.welmevan.jdbcserver.jdbccommons.struct.TablespaceDefinition;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows of the SYSUBS directory tables defined in /catalog.xml, read from the live catalog and
 * permissions. The values follow the column order of catalog.xml and come sorted by the key
 * columns, because a VirtualCursor returns its rows in the order they were added.
 */
public class CatalogRepository
{
  private static final Comparator<String> NAME_ORDER = Comparator.nullsFirst(Comparator.naturalOrder());
  private static final Comparator<TableDefinition> TABLE_ORDER = Comparator.comparing(TableDefinition::getSchema, NAME_ORDER)
      .thenComparing(TableDefinition::getName, NAME_ORDER);

  private CatalogRepository()
  {
    // Intentionally empty
  }

  /**
   * Creates a read-only cursor over the directory table tableName, filtered by ee when given.
   */
  public static Cursor createVirtualCursor(TableDefinition td, String tableName, ExpressionEvaluator<Boolean> ee) throws SQLException
  {
    VirtualCursor cursor = new VirtualCursor(td);

    switch (tableName)
    {
      case "SYSTABLESPACES":
        addTablespaces(cursor);
        break;
      case "SYSTABLES":
        addTables(cursor);
        break;
      case "SYSCOLUMNS":
        addColumns(cursor);
        break;
      case "SYSTABAUTH":
        addTablePermissions(cursor);
        break;
      case "SYSUSERAUTH":
        addUserPermissions(cursor);
        break;
      default:
        SQLException e = new SQLException(String.format("The table %s.%s is not defined", td.getSchema(), tableName), "42704", -204);
        Logger.getLogger(CatalogRepository.class.getName()).log(Level.SEVERE, e.getMessage());
        throw e;
    }

    if (ee != null)
    {
      cursor.updateFilter(ee);
    }

    return cursor;
  }

  private static void addTablespaces(VirtualCursor cursor)
  {
    List<TablespaceDefinition> tablespaces = new ArrayList<>(CatalogManager.getDefault().getTablespaces());
    tablespaces.sort(Comparator.comparing(TablespaceDefinition::getName));

    for (TablespaceDefinition ts : tablespaces)
    {
      boolean csv = ts.getTablespaceType() == TablespaceDefinition.TablespaceType.CSV;
      cursor.addRecord(new Object[]
      {
        ts.getName(),
        ts.getCreator(),
        ts.getTablespaceType().name(),
        ts.getLayout().getFileName(),
        ts.getLayout().getDefaultStringEncoding().name(),
        ts.getCreatedTimestamp(),
        ts.getAlteredTimestamp(),
        yesNo(ts.isReadOnly()),
        yesNo(ts.isUseDfsortAccess()),
        ts.getDfsortOptions(),
        BigDecimal.valueOf(ts.getMinThreshold()),
        csv ? String.valueOf(ts.getCSVColumnDelimiter()) : null,
        csv ? String.valueOf(ts.getCSVStringDelimiter()) : null,
        csv ? String.valueOf(ts.getCSVDecimalDelimiter()) : null,
        csv ? yesNo(ts.isCSVHeader()) : null,
        csv ? ts.getCSVQuoteMode().name() : null,
        csv ? BigDecimal.valueOf(ts.getCSVCacheSize()) : null,
        csv ? ts.getCSVBooleanRepresentation(true) : null,
        csv ? ts.getCSVBooleanRepresentation(false) : null,
        csv ? yesNo(ts.isStrictEncoding()) : null
      });
    }
  }

  private static List<TableDefinition> sortedTables()
  {
    List<TableDefinition> tables = new ArrayList<>(CatalogManager.getDefault().getTables());
    tables.sort(TABLE_ORDER);
    return tables;
  }

  private static void addTables(VirtualCursor cursor)
  {
    for (TableDefinition table : sortedTables())
    {
      cursor.addRecord(new Object[]
      {
        table.getSchema(),
        table.getName(),
        table.getTablespaceName(),
        table.getCreator(),
        table.getWhenCondition(),
        BigDecimal.valueOf(table.getColumns().size()),
        table.getCreatedTimestamp(),
        table.getAlteredTimestamp()
      });
    }
  }

  private static void addColumns(VirtualCursor cursor)
  {
    for (TableDefinition table : sortedTables())
    {
      int colno = 0;
      for (ColumnDefinition cd : table.getColumns())
      {
        String path = null;
        if (cd.getFieldPath() != null && cd.getFieldPath().getPathElements() != null && cd.getFieldPath().getPathElements().length > 0)
        {
          path = StringUtils.join(cd.getFieldPath().getPathElements(), '.');
        }

        cursor.addRecord(new Object[]
        {
          table.getSchema(),
          table.getName(),
          BigDecimal.valueOf(++colno),
          cd.getName(),
          cd.getTypeName(),
          BigDecimal.valueOf(cd.getLength()),
          BigDecimal.valueOf(cd.getScale()),
          yesNo(cd.isNullable()),
          yesNo(cd.isReadOnly()),
          BigDecimal.valueOf(cd.getKeySequence()),
          StringUtils.defaultIfEmpty(cd.getLabel(), null),
          cd.getTimestampPattern(),
          cd.getExistenceExpression(),
          path
        });
      }
    }
  }

  private static void addTablePermissions(VirtualCursor cursor)
  {
    List<TablePermission> permissions = new ArrayList<>(PermissionManager.getDefault().getTablePermissions().values());
    permissions.sort(Comparator.comparing(TablePermission::getGrantee, NAME_ORDER)
        .thenComparing(TablePermission::getTableSchema, NAME_ORDER)
        .thenComparing(TablePermission::getTableName, NAME_ORDER));

    for (TablePermission tp : permissions)
    {
      cursor.addRecord(new Object[]
      {
        tp.getGrantee(),
        tp.getTableSchema(),
        tp.getTableName(),
        tp.getGrantor(),
        tp.getGrantedTs(),
        yesNo(tp.isSelect()),
        yesNo(tp.isInsert()),
        yesNo(tp.isUpdate()),
        yesNo(tp.isDelete())
      });
    }
  }

  private static void addUserPermissions(VirtualCursor cursor)
  {
    List<UserPermission> permissions = new ArrayList<>(PermissionManager.getDefault().getUserPermissions().values());
    permissions.sort(Comparator.comparing(UserPermission::getGrantee, NAME_ORDER));

    for (UserPermission up : permissions)
    {
      cursor.addRecord(new Object[]
      {
        up.getGrantee(),
        up.getGrantor(),
        up.getGrantedTs(),
        yesNo(up.isSysadm()),
        yesNo(up.isCreateTablespace()),
        yesNo(up.isCreateTable()),
        yesNo(up.isDropTablespace()),
        yesNo(up.isDropTable())
      });
    }
  }

  private static String yesNo(boolean value)
  {
    return value ? "Y" : "N";
  }
}
