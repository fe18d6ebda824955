/*
 * Contract for deriving key columns from a key's start and length within a tablespace layout,
 * returned as column and field pairs. A second method then applies such a key list to a table
 * definition.
 */
package de.welmevan.jdbcserver.command.sql;

import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;
import de.welmevan.jdbcserver.jdbccomm.util.Pair;

import java.util.List;

public interface ImplicitPrimaryKeyBuilder {

    public List<Pair<ColumnDefinition, Field>> buildImplicitPrimaryKey(TableDefinition tableDefinition, int keystart, int keylength, TablespaceLayout layout);

    public void applyPrimaryKey(List<Pair<ColumnDefinition, Field>> keyFields, TableDefinition tableDefinition);

}
