package de.welmevan.jdbcserver.evaluation;

import de.welmevan.jdbcserver.command.sql.ParameterValueData;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;

import java.sql.SQLException;
import java.util.Map;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Use this class instance to let an SQL parser rule template tree be evaluated.
 */
public class ExpressionEvaluator<T> {

    /**
     * This instance's visitor
     */
    private final EvaluationVisitor visitor;

    /**
     * Creates a new instance of this class
     *
     * @param table The table whose column definitions are to be used to resolve column references
     * @throws java.sql.SQLException If an error occurred
     */
    public ExpressionEvaluator(TableDefinition table) throws SQLException {
        this(table, null, null);
    }

    /**
     * Creates a new instance of this class
     *
     * @param table                    The table whose column definitions are to be used to resolve column references
     * @param parameterMarkerContents  Contents of the parameter marker(s) provided as a ParameterValueData instance
     * @param tree                     The SQL parser rule context template to evaluate
     * @throws java.sql.SQLException If an error occurred
     */
    public ExpressionEvaluator(TableDefinition table, ParameterValueData parameterMarkerContents,
            ParserRuleContext tree) throws SQLException {
        visitor = new EvaluationVisitor(table, parameterMarkerContents, tree);
    }

    /**
     * @return The visitor instance
     */
    public EvaluationVisitor getVisitor() {
        return visitor;
    }

    /**
     * Assigns a value to a column of this instance's table
     *
     * @param columnName The column's name
     * @param value      The value to assign. Must be an instance of Comparable
     */
    public void setValue(String columnName, Comparable value) {
        visitor.setValue(columnName, value);
    }

    /**
     * @return The column data of all columns referenced in the where clause
     */
    public Map<String, Integer> getReferencedWhereColumns() {
        return visitor.getReferencedWhereColumns();
    }

    /**
     * Runs through the template tree
     *
     * @param tree The parser rule template
     * @return The evaluated rule's return value.
     * @throws java.sql.SQLException If an error occurred
     */
    public T evaluate(ParserRuleContext tree) throws SQLException {
        // A null tree evaluates to null instead of failing.
        if (tree == null) {
            return null;
        }
        try {
            // The visitor reports SQL errors as unchecked exceptions because visit methods can't
            // throw checked ones. The catch below turns them back into SQLException.
            return (T) tree.accept(visitor);
        } catch (EvaluationVisitor.UncheckedSQLException ex) {
            // Keeps the SQL state and vendor code so callers see the same error codes.
            throw new SQLException(ex.getMessage(), ex.getState(), ex.getVendorCode(), ex);
        }
    }

    /**
     * Runs through the visitor's current template tree
     *
     * @return The evaluated rule's return value.
     * @throws java.sql.SQLException If an error occurred
     */
    public T evaluate() throws SQLException {
        // Uses the tree given to the constructor, which is null when the one-argument constructor
        // was used.
        return evaluate(visitor.getTree());
    }
}
