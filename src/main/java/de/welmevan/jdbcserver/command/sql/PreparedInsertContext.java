/*
 * Prepared state for an INSERT. It holds a row buffer sized to the table and maps each VALUES
 * position to a table column index. With a column list, the mapping follows the list: for table
 * (A,B,C) and INSERT INTO T (C,A), indexes becomes [2,0], so setColumn(0, x) writes data[2].
 * Without a list, position i maps to column i.
 */
package de.welmevan.jdbcserver.command.sql;

import de.welmevan.jdbcserver.evaluation.ExpressionEvaluator;
import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.StatementInformation;

import java.sql.SQLException;
import java.util.Optional;

public class PreparedInsertContext extends PreparedContext {

    private final Object[] data;
    private final int[] indexes;
    private final SQLParserParser.InsertStatementContext insertCtx;

    public PreparedInsertContext(final StatementInformation statementInformation) throws SQLException {
        this(statementInformation.getTable(), statementInformation.getStatementContext().insertStatement());
    }

    private PreparedInsertContext(final TableDefinition tableDefinition, final SQLParserParser.InsertStatementContext insertCtx) throws SQLException {
        super(new ExpressionEvaluator<>(tableDefinition, null, null));
        this.insertCtx = insertCtx;
        // The buffer covers every table column; a column not named in the INSERT keeps null unless
        // set elsewhere.
        this.data = new Object[tableDefinition.getColumns().size()];
        this.indexes = new int[insertCtx.sum().size()];
        // With a column list, every non-nullable table column must appear in it, compared by
        // exact, case-sensitive name. The first one missing raises an SQLException.
        if (!insertCtx.identifier().isEmpty()) {
            for (ColumnDefinition columnDefinition : tableDefinition.getColumns()) {
                if (!columnDefinition.isNullable()) {
                    Optional<SQLParserParser.IdentifierContext> columnInStatement = insertCtx.identifier().stream().filter(ctx -> ctx.value.equals(columnDefinition.getName())).findFirst();
                    if (!columnInStatement.isPresent()) {
                        throw new SQLException("Missing column " + columnDefinition.getName() + " in INSERT statement. Column is not nullable");
                    }
                }
            }
        }
        if (!insertCtx.identifier().isEmpty()) {
            // The loop bound is the smaller of the value count and the column-list length, so
            // neither array is read past its end.
            for (int i = 0; i < Math.min(indexes.length, insertCtx.identifier().size()); i++) {
                String columnName = insertCtx.identifier(i).value;
                indexes[i] = tableDefinition.indexOfColumn(columnName);
            }
        } else {
            for (int i = 0; i < insertCtx.sum().size(); i++) {
                indexes[i] = i;
            }
        }
    }

    public SQLParserParser.InsertStatementContext getInsertCtx() {
        return insertCtx;
    }

    @Override
    public ExpressionEvaluator<Object> getVisitor() {
        return visitor;
    }

    public void setColumn(int idx, Object o) {
        data[indexes[idx]] = o;
    }

    public int getColumnCount() {
        return indexes.length;
    }

    public Object[] getData() {
        return data;
    }
}
