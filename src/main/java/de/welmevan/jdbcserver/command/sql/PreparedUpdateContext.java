/*
 * Prepared state for an UPDATE. The constructor resolves each SET target to a table column index
 * and rejects unknown or read-only columns. updateData later evaluates every SET expression and
 * writes the results into a row array in place.
 */
package de.welmevan.jdbcserver.command.sql;

import de.welmevan.jdbcserver.evaluation.ExpressionEvaluator;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.StatementInformation;

import java.sql.SQLException;

public class PreparedUpdateContext extends PreparedContext {

    private int[] columnIndexes;
    private SQLParserParser.UpdateStatementContext updateCtx;

    public PreparedUpdateContext(final StatementInformation statementInformation) throws SQLException {
        this(statementInformation, statementInformation.getTable(), statementInformation.getStatementContext().updateStatement());
    }

    private PreparedUpdateContext(final StatementInformation statementInformation, final TableDefinition tableDefinition, final SQLParserParser.UpdateStatementContext updateCtx) throws SQLException {
        super(new ExpressionEvaluator<>(tableDefinition, null, updateCtx));
        this.updateCtx = updateCtx;
        // Entry i holds the table column for the i-th SET item. For table (A,B,C) and SET C = ...,
        // A = ..., the array is [2,0].
        this.columnIndexes = new int[updateCtx.updateSpec().size()];
        for (int i = 0; i < updateCtx.updateSpec().size(); i++) {
            String columnName = updateCtx.updateSpec(i).identifier().value;
            int indexOfColumn = tableDefinition.indexOfColumn(columnName);
            // An unknown column fails with SQLState 42703 and code -205, and a read-only column
            // fails with 42501 and code -551. Preparation stops at the first bad item.
            if (indexOfColumn == -1) {
                throw new SQLException(String.format("%s is not a column of table %s.%s", columnName, statementInformation.getTableSchema(), statementInformation.getTableName()), "42703", -205);
            }
            if (tableDefinition.getColumns().get(indexOfColumn).isReadOnly()) {
                throw new SQLException("The column " + columnName + " is not updateable", "42501", -551);
            }
            columnIndexes[i] = indexOfColumn;
        }
    }

    /**
     * Overwrites only the columns named in SET, in SET order, leaving the other values in the
     * array untouched.
     */
    void updateData(Object[] data) throws SQLException {
        for (int i = 0; i < columnIndexes.length; i++) {
            data[columnIndexes[i]] = visitor.evaluate(updateCtx.updateSpec(i).sum());
        }
    }
}
