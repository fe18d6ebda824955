/*
 * Keeps an in-memory catalog of tablespaces, each holding table definitions, and writes changes
 * through a DatabaseEngine picked at class load via ServiceLoader. The constructor merges the
 * engine's stored tablespaces with a built-in SYS tablespace read from the catalog.xml resource.
 * getDefault hands out one shared instance and ends the process if no engine was found. The
 * create, update and drop methods check name lengths and catalog rules, raising SQLExceptions that
 * carry SQLSTATE and SQLCODE values, and then change the map and call the engine; dropping a table
 * also removes its permissions through PermissionManager.
 */
package de.welmevan.jdbcserver.jdbccommons.struct;

import de.welmevan.jdbcserver.jdbccomm.Constants;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;
import de.welmevan.jdbcserver.jdbccomm.util.ClientSerializer;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Class maintaining the catalog metadata.
 */
public class CatalogManager {
    /**
     * Shared instance, built lazily by getDefault; after reset, the next getDefault builds a fresh
     * one from the engine and catalog.xml.
     */
    private static CatalogManager instance;
    /**
     * Static and shared by every instance; the constructor and every write method call it, so it
     * must be set before an instance is built.
     */
    private static DatabaseEngine databaseEngine;

    /**
     * Keyed by tablespace name; SYS is put last in the constructor, so a stored engine tablespace
     * named SYS is replaced by the built-in one.
     */
    private final Map<String, TablespaceDefinition> tablespaceMap = new HashMap<>();

    static {
        // Takes the first provider whose isApplicable returns true; if none does, the field stays
        // null and getDefault exits with code 8.
        for (DatabaseEngine d : ServiceLoader.load(DatabaseEngine.class)) {
            if (d.isApplicable()) {
                databaseEngine = d;
                break;
            }
        }
    }

    /**
     * Any IOException, JDOMException or ParseException while reading the engine or catalog.xml
     * ends the JVM with exit code 8 instead of reaching the caller.
     */
    public CatalogManager() {
        try {
            for (TablespaceDefinition t : databaseEngine.getTablespaces()) {
                tablespaceMap.put(t.getName(), t);
            }

            TablespaceDefinition td = new TablespaceDefinition();
            td.setCreator("SYSUBS");
            td.setName("SYS");

            TablespaceLayout layout = new TablespaceLayout();
            // A layout is needed because getTablespaceNameForFile reads the layout file name of
            // every tablespace in the map, SYS included.
            layout.setFileName("");
            td.setLayout(layout);

            // Each child of the root element becomes one table definition, which is then forced
            // into tablespace SYS whatever the XML holds.
            Document tablespace = new SAXBuilder().build(CatalogManager.class.getResourceAsStream("/catalog.xml"));
            for (Element table : tablespace.getRootElement().getChildren()) {
                TableDefinition def = ClientSerializer.tableDefinitionFromXML(table);
                def.setTablespaceName("SYS");
                td.getTables().add(def);

                Logger.getLogger(CatalogManager.class.getName()).log(Level.FINE,
                        "Read definition of catalog table {0}.{1}",
                        new Object[]{def.getSchema(), def.getName()});
            }
            tablespaceMap.put("SYS", td);

            Logger.getLogger(CatalogManager.class.getName()).log(Level.FINE, "Read catalog information");
        } catch (IOException | JDOMException | ParseException ex) {
            Logger.getLogger(CatalogManager.class.getName()).log(Level.SEVERE, "Failed to read STRCTREP", ex);
            System.exit(8);
        }
    }

    /**
     * Only clears the shared reference; callers that kept the old instance go on using its map.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Synchronized so concurrent first calls build a single instance; the engine is checked first
     * because the constructor calls its getTablespaces.
     */
    public static synchronized CatalogManager getDefault() {
        if (instance == null) {
            if (databaseEngine == null) {
                Logger.getLogger(CatalogManager.class.getName()).log(Level.SEVERE, "No database engine registered");
                System.exit(8);
            }
            instance = new CatalogManager();
        }
        return instance;
    }

    public static DatabaseEngine getDatabaseEngine() {
        return databaseEngine;
    }

    /**
     * Because the field is static, this also affects an instance already built; its tablespace map
     * is not reloaded until reset and getDefault.
     */
    public static void setDatabaseEngine(DatabaseEngine databaseEngine) {
        CatalogManager.databaseEngine = databaseEngine;
    }

    /**
     * Check whether a given name is valid. Corresponds to SQLCODE -107.
     */
    public static void checkLength(String name, String nameType, int maxLength) throws SQLException {
        // Length is checked before emptiness, and a null name fails here with
        // NullPointerException. For example, maxLength 8 with a nine-character name gives SQLCODE
        // -107 and SQLSTATE 46002, and an empty name gives the same codes.
        if (name.length() > maxLength) {
            SQLException e = new SQLException(
                    String.format("The %s %s is too long. Maximum allowable size is %d", nameType, name, maxLength),
                    "46002", -107);
            Logger.getLogger(CatalogManager.class.getName()).log(Level.SEVERE, e.getMessage());
            throw e;
        }
        if (name.isEmpty()) {
            SQLException e = new SQLException(
                    String.format("The %s must not be empty", nameType),
                    "46002", -107);
            Logger.getLogger(CatalogManager.class.getName()).log(Level.SEVERE, e.getMessage());
            throw e;
        }
    }

    /**
     * Obtain a table definition from the catalog.
     */
    public TableDefinition getTableDefinition(String schema, String name) throws SQLException {
        Logger.getLogger(CatalogManager.class.getName()).log(Level.FINE, "Access catalog information of table {0}.{1}",
                new Object[]{schema, name});

        // Linear scan in HashMap order, so if two tablespaces hold the same schema and name, the
        // one returned is not fixed. A miss never returns null; it throws -204 with SQLSTATE
        // 42704.
        for (TablespaceDefinition ts : tablespaceMap.values()) {
            for (TableDefinition td : ts.getTables()) {
                if (td.getSchema().equals(schema) && td.getName().equals(name)) {
                    return td;
                }
            }
        }

        SQLException e = new SQLException(String.format("The table %s.%s is not defined", schema, name), "42704", -204);
        Logger.getLogger(CatalogManager.class.getName()).log(Level.SEVERE, e.getMessage());
        throw e;
    }

    /**
     * Obtain all table definitions from all tablespaces.
     */
    public Set<TableDefinition> getTables() {
        // A new set on each call, so adding to it does not change the catalog, but the table
        // objects are the ones held in the tablespaces.
        Set<TableDefinition> tables = new HashSet<>();
        for (TablespaceDefinition value : tablespaceMap.values()) {
            tables.addAll(value.getTables());
        }

        return tables;
    }

    /**
     * Obtain all tablespaces.
     */
    public Collection<TablespaceDefinition> getTablespaces() {
        // HashMap.values is a live view: removing through it removes tablespaces from the catalog
        // without any engine call.
        return tablespaceMap.values();
    }

    /**
     * Drop a table from the catalog.
     */
    public void dropTable(String schema, String name) throws SQLException, IOException {
        TableDefinition td = getTableDefinition(schema, name);
        if (td == null) {
            SQLException e = new SQLException(String.format("The table %s.%s is not defined", schema, name), "42704",
                    -204);
            Logger.getLogger(CatalogManager.class.getName()).log(Level.SEVERE, e.getMessage());
            throw e;
        }

        // Found by the table's own tablespace name, which for tables read from catalog.xml is SYS.
        TablespaceDefinition tablespace = getTablespace(td.getTablespaceName());
        tablespace.getTables().remove(td);

        // The table is removed from memory before this write, so if the engine throws IOException
        // the table is already gone from the map and its permissions are kept.
        databaseEngine.updateTablespace(tablespace);
        PermissionManager.getDefault().removePermissionsFor(td);

        Logger.getLogger(CatalogManager.class.getName()).log(Level.FINE, "Dropped table {0}.{1}", new Object[]{schema, name});
    }

    /**
     * Update the definition of a table.
     */
    public void updateTable(TableDefinition td) throws IOException, SQLException {
        // td itself is not put into any tablespace; the engine gets the tablespace found in the
        // map under td's tablespace name, so changes persist only if made on the object held
        // there.
        checkLength(td.getSchema(), "table schema", Constants.MAX_TABLE_SCHEMA_LENGTH);
        checkLength(td.getName(), "table name", Constants.MAX_TABLE_NAME_LENGTH);

        TablespaceDefinition tablespace = getTablespace(td.getTablespaceName());
        databaseEngine.updateTablespace(tablespace);

        Logger.getLogger(CatalogManager.class.getName()).log(Level.FINE, "Table {0}.{1} has been updated",
                new Object[]{td.getSchema(), td.getName()});
    }

    /**
     * Updates the definition of a tablespace.
     */
    public void updateTablespace(TablespaceDefinition tablespace) throws IOException, SQLException {
        // Persists the object passed in without putting it into the map, so a different object
        // with this name already in the map stays there.
        checkLength(tablespace.getName(), "tablespace name", Constants.MAX_TABLESPACE_NAME_LENGTH);
        databaseEngine.updateTablespace(tablespace);

        Logger.getLogger(CatalogManager.class.getName()).log(Level.FINE, "Tablespace {0} has been updated",
                new Object[]{tablespace.getName()});
    }

    /**
     * Adds a table definition to a tablespace.
     */
    public void createTable(TablespaceDefinition tablespace, TableDefinition td) throws IOException, SQLException {
        String tableSchema = td.getSchema();
        String tableName = td.getName();

        // Schema, table name and tablespace name are each checked, in that order, before any
        // catalog rule, so a bad name always fails with -107 first.
        checkLength(tableSchema, "table schema", Constants.MAX_TABLE_SCHEMA_LENGTH);
        checkLength(tableName, "table name", Constants.MAX_TABLE_NAME_LENGTH);
        checkLength(tablespace.getName(), "tablespace name", Constants.MAX_TABLESPACE_NAME_LENGTH);

        // A CSV tablespace may hold only one table: any table already present, even td itself,
        // gives -646 with SQLSTATE 55017.
        if (tablespace.getTablespaceType() == TablespaceDefinition.TablespaceType.CSV && !tablespace.getTables().isEmpty()) {
            SQLException exception = new SQLException(
                    String.format("Table %s.%s cannot be created in specified CSV tablespace %s because it already contains a table",
                            tableSchema, tableName, tablespace.getName()), "55017", -646);
            Logger.getLogger(CatalogManager.class.getName()).log(Level.SEVERE, exception.getMessage());
            throw exception;
        }

        for (TableDefinition table : tablespace.getTables()) {
            // td itself is skipped by equals, so an object already in the tablespace is not
            // reported as its own duplicate with -601.
            if (!td.equals(table)) {
                if (table.getSchema().equals(tableSchema) && table.getName().equals(tableName)) {
                    SQLException exception = new SQLException(
                            String.format("The table %s.%s already exists", tableSchema, tableName),
                            "42710", -601);
                    Logger.getLogger(CatalogManager.class.getName()).log(Level.SEVERE, exception.getMessage());
                    throw exception;
                }
            }
        }

        // Stays true only when every other table in the tablespace has a non-empty WHEN condition;
        // an empty tablespace leaves it true.
        boolean hasWhenCondition = true;
        for (TableDefinition table : tablespace.getTables()) {
            if (!table.equals(td)) {
                if (table.getWhenCondition() == null || table.getWhenCondition().isEmpty()) {
                    hasWhenCondition = false;
                }
            }
        }
        // Examples: in an empty tablespace a table without a condition is accepted; next to a
        // table lacking a condition, a new table without one is refused with -84 and SQLSTATE
        // 42612, while one with a condition is accepted.
        if (!(td.getWhenCondition() == null || td.getWhenCondition().isEmpty()) || hasWhenCondition) {
            // The table is added to memory before the engine write and taken out again when the
            // engine fails with an IOException.
            tablespace.getTables().add(td);
            try {
                databaseEngine.updateTablespace(tablespace);
            } catch (IOException e) {
                tablespace.getTables().remove(td);
                throw e;
            }
        } else {
            SQLException ex = new SQLException("Table refused because no when clause has been specified", "42612", -84);
            Logger.getLogger(CatalogManager.class.getName()).log(Level.SEVERE, ex.getMessage());
            throw ex;
        }

        Logger.getLogger(CatalogManager.class.getName()).log(Level.FINE,
                "Table {0}.{1} created and tablespace {2} updated",
                new Object[]{tableSchema, tableName, tablespace.getName()});
    }

    /**
     * Drop the definition of a tablespace.
     */
    public void dropTablespace(String tablespace) throws SQLException, IOException {
        // The length check comes first, so an empty or overlong name fails with -107 before the
        // existence check.
        checkLength(tablespace, "tablespace name", Constants.MAX_TABLESPACE_NAME_LENGTH);

        if (!tablespaceMap.containsKey(tablespace)) {
            SQLException e = new SQLException("The tablespace " + tablespace + " is not defined", "42704", -204);
            Logger.getLogger(CatalogManager.class.getName()).log(Level.FINE,
                    "Tablespace {0} cannot be dropped because it does not exist", tablespace);
            throw e;
        }
        // Removed from the map before the engine call, so if the engine throws, the tablespace and
        // its tables are already gone from memory.
        TablespaceDefinition ts = tablespaceMap.remove(tablespace);
        databaseEngine.dropTablespace(ts);
        Logger.getLogger(CatalogManager.class.getName()).log(Level.FINE, "Tablespace {0} has been dropped", tablespace);
    }

    /**
     * Create a new tablespace.
     */
    public String createTablespace(TablespaceDefinition tablespace) throws IOException, SQLException {
        String tablespaceName = tablespace.getName();

        // The layout must be non-null; the file name is read even when a name is given, since the
        // VSAM log line uses it.
        String dsname = tablespace.getLayout().getFileName();
        // A tablespace of either type that arrives without a name is named after its file.
        if (tablespaceName == null) {
            // Reuses the name of a tablespace already on the same file, which then fails the
            // duplicate check below with -601.
            tablespaceName = getTablespaceNameForFile(dsname);
            tablespace.setName(tablespaceName);
        }

        checkLength(tablespaceName, "tablespace name", Constants.MAX_TABLESPACE_NAME_LENGTH);

        if (tablespaceMap.containsKey(tablespaceName)) {
            SQLException e = new SQLException("The tablespace " + tablespaceName + " already exists", "42710", -601);
            Logger.getLogger(CatalogManager.class.getName()).log(Level.SEVERE, e.getMessage());
            throw e;
        }
        // The type is checked before the tablespace is registered and persisted, so an unsupported
        // type is reported with -4700 and not stored in the catalog.
        if (tablespace.getTablespaceType() == TablespaceDefinition.TablespaceType.VSAM) {
            Logger.getLogger(CatalogManager.class.getName()).log(Level.FINE, "Created tablespace {0} for VSAM {1}",
                    new Object[]{tablespaceName, dsname});
        } else if (tablespace.getTablespaceType() == TablespaceDefinition.TablespaceType.CSV) {
            Logger.getLogger(CatalogManager.class.getName()).log(Level.FINE, "Created CSV tablespace {0}",
                    new Object[]{tablespaceName});
        } else {
            SQLException e = new SQLException("Unsupported tablespace type", "56038", -4700);
            Logger.getLogger(CatalogManager.class.getName()).log(Level.SEVERE, e.getMessage());
            throw e;
        }
        // Map first, then engine; if the engine throws IOException, the entry put here stays in
        // the map.
        tablespaceMap.put(tablespaceName, tablespace);
        databaseEngine.updateTablespace(tablespace);

        return tablespaceName;
    }

    /**
     * Returns the tablespace name for a file, respecting existing tablespaces in the catalog if possible.
     */
    public String getTablespaceNameForFile(String dsname) {
        // The first entry in HashMap order with an equal file name wins; each tablespace needs a
        // non-null layout and file name here.
        for (Map.Entry<String, TablespaceDefinition> entry : tablespaceMap.entrySet()) {
            if (entry.getValue().getLayout().getFileName().equals(dsname)) {
                return entry.getKey();
            }
        }

        // Otherwise the name is the upper-case hex of String.hashCode, padded with zeros to eight
        // characters: a hash of 0xABCDEF gives "00ABCDEF", and -1 gives "FFFFFFFF". Different
        // files can get the same name.
        return StringUtils.leftPad(Integer.toHexString(dsname.hashCode()).toUpperCase(), 8, "0");
    }

    /**
     * Obtain a tablespace.
     */
    public TablespaceDefinition getTablespace(String tablespaceName) {
        // Returns null for an unknown name; dropTable and updateTable use the result without a
        // null check.
        return tablespaceMap.get(tablespaceName);
    }
}
