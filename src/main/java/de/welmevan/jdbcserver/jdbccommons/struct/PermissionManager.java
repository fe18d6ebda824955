/*
 * Keeps a process-wide set of user-level and table-level privileges and decides whether a user may
 * run an operation. The shared instance is created lazily by getDefault and read from and written
 * to the database engine obtained from CatalogManager. The check methods let the super user
 * through at once, then any user marked sysadm, then consult the stored flags, and throw an
 * SQLException when nothing allows the action. Each grant or revoke checks the grantor first, then
 * changes the in-memory entry, then writes the whole permission set back.
 */
package de.welmevan.jdbcserver.jdbccommons.struct;

import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TablePermission;
import de.welmevan.jdbcserver.jdbccomm.struct.UserPermission;
import de.welmevan.jdbcserver.jdbccomm.util.Pair;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;

public class PermissionManager {

    /**
     * Created once by getDefault; access goes through that synchronized method.
     */
    private static PermissionManager instance;

    /**
     * Table privileges keyed by grantee name and table definition, so one user has at most one
     * entry per table.
     */
    private final Map<Pair<String, TableDefinition>, TablePermission> tablePermissions = new HashMap<>();
    private final Map<String, UserPermission> userPermissions = new HashMap<>();
    /**
     * Defaults to the operating-system user name in upper case; this user passes every check.
     */
    private String superUser = System.getProperty("user.name").toUpperCase();
    /**
     * Holds a SHA-256 hex digest, never plain text; it starts as the digest of a fixed value until
     * setSuperUserPassword replaces it.
     */
    private String superUserPassword = DigestUtils.sha256Hex("default");

    /**
     * The instance is assigned before load runs, so the nested getDefault call returns it rather
     * than creating another; a failed load ends the process with exit status 8.
     */
    public static synchronized PermissionManager getDefault() {
        if (instance == null) {
            instance = new PermissionManager();
            try {
                PermissionManager.getDefault().load();
            } catch (SQLException ex) {
                Logger.getLogger(CatalogManager.class.getName()).log(Level.SEVERE, null, ex);
                System.exit(8);
            }
        }
        return instance;
    }

    /**
     * An IOException from the engine is logged and ends the process with exit status 8, while an
     * SQLException is passed on to the caller.
     */
    public void load() throws SQLException {
        DatabaseEngine databaseEngine = CatalogManager.getDatabaseEngine();

        try {
            databaseEngine.loadPermissions(this);
        } catch (IOException ex) {
            Logger.getLogger(PermissionManager.class.getName()).log(Level.SEVERE, "Failed to load permissions: {0}", ex.getMessage());
            System.exit(8);
        }
    }

    /**
     * Writes the whole current state. An IOException becomes an SQLException with SQLState 57011
     * and vendor code -904, raised after the in-memory change has already been made.
     */
    private void store() throws SQLException {
        DatabaseEngine databaseEngine = CatalogManager.getDatabaseEngine();
        try {
            databaseEngine.writePermissions(this);
            Logger.getLogger(PermissionManager.class.getName()).log(Level.FINE, "Updated permissions");
        } catch (IOException ex) {
            throw new SQLException(ex.getMessage(), "57011", -904);
        }
    }

    /**
     * The user name is upper-cased before lookup, so stored keys only match in upper case. After
     * the super user and sysadm checks, the (user, table) entry decides: the four data actions use
     * their flags, GRANT needs the user to be the table's creator and REVOKE needs the user to be
     * the grantor on that entry. With no entry, or for any other action, it fails with SQLState
     * 42501 and vendor code -551.
     */
    public void checkPermission(TableDefinition td, String user, TablePermission.Action action) throws SQLException {
        user = user.toUpperCase();
        if (user.equalsIgnoreCase(superUser)) {
            return;
        }

        boolean allowed = false;

        UserPermission up = getOrNull(user);
        if (up != null && up.isSysadm()) {
            allowed = true;
        }

        if (!allowed) {
            TablePermission tp = getOrNull(td, user);
            if (tp != null) {
                switch (action) {
                    case DELETE:
                        allowed = tp.isDelete();
                        break;
                    case INSERT:
                        allowed = tp.isInsert();
                        break;
                    case UPDATE:
                        allowed = tp.isUpdate();
                        break;
                    case SELECT:
                        allowed = tp.isSelect();
                        break;
                    case GRANT:
                        allowed = user.equalsIgnoreCase(td.getCreator());
                        break;
                    case REVOKE:
                        allowed = user.equalsIgnoreCase(tp.getGrantor());
                        break;
                    default:
                        break;
                }
            }
        }

        if (!allowed) {
            throw new SQLException(String.format("%s does not have the privilege to perform operation %s on table %s.%s", user, action.toString(), td.getSchema(), td.getName()), "42501", -551);
        }
    }

    /**
     * Only CREATE_TABLE, CREATE_TABLESPACE, DROP_TABLE and DROP_TABLESPACE have flags, so any
     * other action, such as GRANT or REVOKE, passes only for the super user or a sysadm user.
     * Failure raises SQLState 42502 with vendor code -552.
     */
    public void checkPermission(String user, UserPermission.Action action) throws SQLException {
        user = user.toUpperCase();
        if (user.equalsIgnoreCase(superUser)) {
            return;
        }

        boolean allowed = false;

        UserPermission up = getOrNull(user);
        if (up != null) {
            if (up.isSysadm()) {
                allowed = true;
            } else {

                switch (action) {
                    case CREATE_TABLE:
                        allowed = up.isCreateTable();
                        break;
                    case CREATE_TABLESPACE:
                        allowed = up.isCreateTablespace();
                        break;
                    case DROP_TABLE:
                        allowed = up.isDropTable();
                        break;
                    case DROP_TABLESPACE:
                        allowed = up.isDropTablespace();
                        break;
                    default:
                        break;
                }
            }
        }

        if (!allowed) {
            throw new SQLException(String.format("%s does not have the privilege to perform operation %s", user, action.toString()), "42502", -552);
        }
    }

    public String getSuperUser() {
        return superUser;
    }

    /**
     * Stored as given, without upper-casing; the checks compare it case-insensitively.
     */
    public void setSuperUser(String superUser) {
        this.superUser = superUser;
    }

    public String getSuperUserPassword() {
        return superUserPassword;
    }

    /**
     * Hashes the given value before storing it, so getSuperUserPassword returns the digest.
     */
    public void setSuperUserPassword(String superUserPassword) {
        this.superUserPassword = DigestUtils.sha256Hex(superUserPassword);
    }

    /**
     * Returns the live map, so changes made through it alter the permissions this manager checks
     * and stores.
     */
    public Map<Pair<String, TableDefinition>, TablePermission> getTablePermissions() {
        return tablePermissions;
    }

    /**
     * Removing through the key-set view drops the map entries of every grantee for this table
     * before the state is written.
     */
    public void removePermissionsFor(TableDefinition td) throws SQLException {
        Set<Pair<String, TableDefinition>> keys = tablePermissions.keySet();

        keys.removeIf(key -> key.second().equals(td));

        store();
    }

    public Map<String, UserPermission> getUserPermissions() {
        return userPermissions;
    }

    private UserPermission getOrNull(String grantee) {
        return userPermissions.get(grantee);
    }

    /**
     * A missing entry raises an SQLWarning with SQLState 01006 and code 569, so a revoke for an
     * unknown grantee stops before anything is stored.
     */
    private UserPermission getOrThrow(String grantee) throws SQLWarning {
        UserPermission permission = getOrNull(grantee);
        if (permission == null) {
            throw new SQLWarning("A privilege was not revoked", "01006", 569);
        }
        return permission;
    }

    /**
     * Creates the entry on the first grant; the grantor is recorded only then, so later grants by
     * others leave it unchanged.
     */
    private UserPermission getOrCreate(String grantor, String grantee) {
        UserPermission permission = userPermissions.get(grantee);
        if (permission == null) {
            permission = new UserPermission(grantee, grantor);
            userPermissions.put(grantee, permission);
        }
        return permission;
    }

    /**
     * Every grant and revoke keeps one order: check the grantor, change the entry, then persist; a
     * failed check leaves memory and storage untouched.
     */
    public void grantDropTable(String grantor, String grantee) throws SQLException {
        checkPermission(grantor, UserPermission.Action.GRANT);
        getOrCreate(grantor, grantee).grantDropTable();
        store();
    }

    public void grantDropTablespace(String grantor, String grantee) throws SQLException {
        checkPermission(grantor, UserPermission.Action.GRANT);
        getOrCreate(grantor, grantee).grantDropTablespace();
        store();
    }

    public void revokeDropTable(String grantor, String grantee) throws SQLException {
        checkPermission(grantor, UserPermission.Action.REVOKE);
        getOrThrow(grantee).revokeDropTable();
        store();
    }

    public void revokeDropTablespace(String grantor, String grantee) throws SQLException {
        checkPermission(grantor, UserPermission.Action.REVOKE);
        getOrThrow(grantee).revokeDropTablespace();
        store();
    }

    public void grantCreateTable(String grantor, String grantee) throws SQLException {
        checkPermission(grantor, UserPermission.Action.GRANT);
        getOrCreate(grantor, grantee).grantCreateTable();
        store();
    }

    public void grantCreateTablespace(String grantor, String grantee) throws SQLException {
        checkPermission(grantor, UserPermission.Action.GRANT);
        getOrCreate(grantor, grantee).grantCreateTablespace();
        store();
    }

    public void grantSysadm(String grantor, String grantee) throws SQLException {
        checkPermission(grantor, UserPermission.Action.GRANT);
        getOrCreate(grantor, grantee).grantSysadm();
        store();
    }

    public void revokeCreateTable(String grantor, String grantee) throws SQLException {
        checkPermission(grantor, UserPermission.Action.REVOKE);
        getOrThrow(grantee).revokeCreateTable();
        store();
    }

    public void revokeSysadm(String grantor, String grantee) throws SQLException {
        checkPermission(grantor, UserPermission.Action.REVOKE);
        getOrThrow(grantee).revokeSysadm();
        store();
    }

    public void revokeCreateTablespace(String grantor, String grantee) throws SQLException {
        checkPermission(grantor, UserPermission.Action.REVOKE);
        getOrThrow(grantee).revokeCreateTablespace();
        store();
    }

    /**
     * The key pairs grantee first and table second, matching the map's key order, and is found
     * through Pair's equals and hashCode.
     */
    private TablePermission getOrNull(TableDefinition table, String grantee) {
        Pair granteeTablePair = new Pair<>(grantee, table);
        return tablePermissions.get(granteeTablePair);
    }

    private TablePermission getOrThrow(TableDefinition table, String grantee) throws SQLWarning {
        TablePermission permission = getOrNull(table, grantee);
        if (permission == null) {
            throw new SQLWarning("A privilege was not revoked", "01006", 569);
        }
        return permission;
    }

    /**
     * The new entry copies the table's schema and name and records the grantor only on creation.
     */
    private TablePermission getOrCreate(TableDefinition table, String grantor, String grantee) {
        Pair granteeTablePair = new Pair<>(grantee, table);
        TablePermission permission = tablePermissions.get(granteeTablePair);
        if (permission == null) {
            permission = new TablePermission(grantee, grantor, table.getSchema(), table.getName());
            tablePermissions.put(granteeTablePair, permission);
        }
        return permission;
    }

    /**
     * Table grants are checked with the user-level GRANT action, so the grantor must be the super
     * user or a sysadm user.
     */
    public void grantInsert(TableDefinition table, String grantor, String grantee) throws SQLException {
        checkPermission(grantor, UserPermission.Action.GRANT);
        getOrCreate(table, grantor, grantee).grantInsert();
        store();
    }

    /**
     * A revoke for a grantee with no entry on this table raises the SQLWarning from getOrThrow
     * before anything is stored.
     */
    public void revokeInsert(TableDefinition table, String grantor, String grantee) throws SQLException {
        checkPermission(grantor, UserPermission.Action.REVOKE);
        getOrThrow(table, grantee).revokeInsert();
        store();
    }

    public void grantUpdate(TableDefinition table, String grantor, String grantee) throws SQLException {
        checkPermission(grantor, UserPermission.Action.GRANT);
        getOrCreate(table, grantor, grantee).grantUpdate();
        store();
    }

    public void revokeUpdate(TableDefinition table, String grantor, String grantee) throws SQLException {
        checkPermission(grantor, UserPermission.Action.REVOKE);
        getOrThrow(table, grantee).revokeUpdate();
        store();
    }

    public void grantDelete(TableDefinition table, String grantor, String grantee) throws SQLException {
        checkPermission(grantor, UserPermission.Action.GRANT);
        getOrCreate(table, grantor, grantee).grantDelete();
        store();
    }

    public void revokeDelete(TableDefinition table, String grantor, String grantee) throws SQLException {
        checkPermission(grantor, UserPermission.Action.REVOKE);
        getOrThrow(table, grantee).revokeDelete();
        store();
    }

    public void grantSelect(TableDefinition table, String grantor, String grantee) throws SQLException {
        checkPermission(grantor, UserPermission.Action.GRANT);
        getOrCreate(table, grantor, grantee).grantSelect();
        store();
    }

    /**
     * As with the other table revokes, the grantor is checked only at user level; the grantor
     * recorded on the entry is not consulted here.
     */
    public void revokeSelect(TableDefinition table, String grantor, String grantee) throws SQLException {
        checkPermission(grantor, UserPermission.Action.REVOKE);
        getOrThrow(table, grantee).revokeSelect();
        store();
    }
}
