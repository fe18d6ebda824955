package de.welmevan.jdbcserver.jdbccommons.struct;

import java.io.IOException;
import java.util.List;

/**
 * Interface for database engines.
 */
public interface DatabaseEngine {
    /**
     * Determines whether this engine is applicable in this environment.
     */
    boolean isApplicable();

    /**
     * Obtain all tablespaces.
     */
    List<TablespaceDefinition> getTablespaces() throws IOException;

    /**
     * Updates a tablespace.
     */
    void updateTablespace(TablespaceDefinition tablespace) throws IOException;

    /**
     * Drops a tablespace.
     */
    void dropTablespace(TablespaceDefinition tablespace) throws IOException;

    /**
     * Writes permission information.
     */
    void writePermissions(PermissionManager pm) throws IOException;

    /**
     * Loads permission information into the permission manager.
     */
    void loadPermissions(PermissionManager pm) throws IOException;
}
