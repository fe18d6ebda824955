/*
 * Derives an implicit primary key from a VSAM record's physical key range. buildImplicitPrimaryKey
 * collects the table columns whose fields lie wholly inside the bytes keystart to
 * keystart+keylength, then orders them by absolute record position. applyPrimaryKey numbers that
 * ordered list into key sequences, so callers must pass it the sorted list from the builder for
 * the numbering to follow record order.
 */
package de.welmevan.jdbcserver.command.sql;

import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;
import de.welmevan.jdbcserver.jdbccomm.util.Pair;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VSAMImplicitPrimaryKeyBuilder implements ImplicitPrimaryKeyBuilder {

	@Override
	public List<Pair<ColumnDefinition, Field>> buildImplicitPrimaryKey(TableDefinition tableDefinition, int keystart, int keylength, TablespaceLayout layout) {
		Logger.getLogger(StatementCommand.class.getName()).log(Level.FINE, "Physical key for {0}.{1} is {2} / {3}", new Object[] {tableDefinition.getSchema(), tableDefinition.getName(), keystart, keylength});
		final List<Pair<ColumnDefinition, Field>> primaryKeyColumns = findFieldsOnVsamKey(tableDefinition, layout, keystart, keylength);

		// Sort by absolute record position
		Collections.sort(primaryKeyColumns, new Comparator<Pair<ColumnDefinition, Field>>() {
			@Override
			public int compare(Pair<ColumnDefinition, Field> o1, Pair<ColumnDefinition, Field> o2) {
				// Sorts ascending by absolute offset, so a column at byte 0 comes before one at
				// byte 4.
				return o1.second().getAbsolutePosition() - o2.second().getAbsolutePosition();
			}
		});
		return primaryKeyColumns;

	}

	List<Pair<ColumnDefinition, Field>> findFieldsOnVsamKey(final TableDefinition tableDefinition, final TablespaceLayout layout, final int keystart, final int keylength) {
		final Set<ColumnDefinition>                      foundColumns      = new HashSet<ColumnDefinition>();
		final List<Pair<ColumnDefinition, Field>> primaryKeyColumns = new LinkedList<Pair<ColumnDefinition, Field>>();
		for (ColumnDefinition column : tableDefinition.getColumns()) {
			final Field field           = layout.getField(column.getFieldPath());
			int         absolutePosition = field.getAbsolutePosition();
			// A field counts only if it both starts and ends inside the key. With keystart 0 and
			// keylength 8, a field at 2 of length 4 ends at 6 and is taken, while a field at 6 of
			// length 4 ends at 10 and is skipped.
			if (absolutePosition >= keystart && absolutePosition + field.getLength() <= keystart + keylength ) {
				// The set stops a column that appears more than once in getColumns from being
				// added twice.
				if (!foundColumns.contains(column)) {
					primaryKeyColumns.add(new Pair<ColumnDefinition, Field>(column, field));
					foundColumns.add(column);
				}
			}
		}
		return primaryKeyColumns;
	}

	@Override
	public void applyPrimaryKey(List<Pair<ColumnDefinition, Field>> primaryKeyColumns, TableDefinition tableDefinition) {
		for (int i = 0; i < primaryKeyColumns.size(); i++) {
			Pair<ColumnDefinition, Field> pair = primaryKeyColumns.get(i);
			// Key sequences are 1-based and follow list order, so the first column in the list
			// gets 1.
			pair.first().setKeySequence(i+1);
			Logger.getLogger(StatementCommand.class.getName()).log(Level.FINE, "Added implicit primary key for column {0} record position: {1} length: {2}", new Object[] {pair.first().getName(), pair.second().getPosition(), pair.second().getLength()});
		}
	}

}
