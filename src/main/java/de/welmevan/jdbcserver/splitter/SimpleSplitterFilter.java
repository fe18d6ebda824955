/*
 * Evaluates a table's WHEN condition against a few field values of a record. The constructor
 * parses the condition once and lists its referenced columns in two parallel arrays, table column
 * indexes and names, in the set's iteration order. Callers read the fields at getFieldIndexes()
 * and pass them to evaluate in that same order.
 */
package de.welmevan.jdbcserver.splitter;

import de.welmevan.jdbcserver.evaluation.ExpressionEvaluator;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.ParserUtils;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SimpleSplitterFilter {

    private int[] fieldIndexes = null;
    private ExpressionEvaluator<Boolean> evaluator;
    private String[] columns;

    public SimpleSplitterFilter(TablespaceLayout layout, TableDefinition tableDefinition) throws SQLException, IOException {
        String when = tableDefinition.getWhenCondition();

        ParserUtils utils = new ParserUtils();
        SQLParserParser.DisjunctionContext context = utils.parseDisjuncation(when);
        evaluator = new ExpressionEvaluator<>(tableDefinition, null, context);

        Set<String> referencedColumns = ParserUtils.getReferencedColumns(context);
        // Both arrays share one slot per referenced column, so slot idx in fieldIndexes and in
        // columns describes the same column.
        fieldIndexes = new int[referencedColumns.size()];
        columns = new String[referencedColumns.size()];
        int idx = 0;
        for (String column : referencedColumns) {
            fieldIndexes[idx] = tableDefinition.indexOfColumn(column);
            columns[idx] = column;
            idx++;
        }
    }

    public int[] getFieldIndexes() {
        return fieldIndexes;
    }

    public boolean evaluate(Object[] inputFields) throws SQLException {
        // inputFields must follow the order of getFieldIndexes(); each value is set under its
        // column name, with trailing spaces removed from strings.
        for (int i = 0; i < columns.length; i++) {
            // remove end spaces from string, as the WHERE filter does
            evaluator.setValue(columns[i], (Comparable) (inputFields[i] instanceof String ? StringUtils.stripEnd((String) inputFields[i], " ") : inputFields[i]));
        }

        Boolean b = evaluator.evaluate();
        // A null result counts as a pass, so the record is kept.
        return b == null ? true : b;
    }

    public String[] getColumns() {
        return columns;
    }
}
