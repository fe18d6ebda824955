/*
 * Holds cursor state shared by subclasses: the table definition, a row limit with its returned-row
 * counter, and a row filter held as a boolean expression evaluator. matchesFilter binds the
 * referenced column values from a split record into the evaluator and drops rows it rejects.
 * Subclasses call it from next() and enforce the row limit themselves.
 */
package de.welmevan.jdbcserver.cursor;

import de.welmevan.jdbcserver.evaluation.ExpressionEvaluator;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractCursor implements Cursor {

	private final TableDefinition     tableDefinition;
	/**
	 * A negative value means no limit; subclasses compare it with rowsReturnedToCaller before each
	 * fetch.
	 */
	protected       long                     maxRowsToFetch    = -1;
    protected       long                     rowsReturnedToCaller = 0;

	public AbstractCursor(TableDefinition tableDefinition) {
		this.tableDefinition = tableDefinition;
	}

	@Override
	public void reset() throws IOException, SQLException {
		// do nothing by default
	}

	@Override
	public void close() throws IOException {
		// do nothing by default
	}

	public TableDefinition getTableDefinition() {
		return tableDefinition;
	}

	protected Object[] matchesFilter(Object[] record) throws SQLException {
		if (conditionEvaluator != null && record != null) {
            for (Map.Entry<String, Integer> entry : conditionEvaluator.getReferencedWhereColumns().entrySet()) {
                // Each entry maps a column name to that column's index in the record array, so
                // values are read by position.
                Comparable data = (Comparable)record[entry.getValue()];
                if (data instanceof String) {
                    // remove end spaces from string
                    data = StringUtils.stripEnd((String)data, " ");
                }
                conditionEvaluator.setValue(entry.getKey(), data);
            }

			Boolean b = this.conditionEvaluator.evaluate();
			// Only an explicit false rejects the row; a null result lets the record through
			// unchanged.
			if (b != null && b.booleanValue() == false) {
				return null;
			}
			return record;
		}
		else {
			return record;
		}
	}

	private ExpressionEvaluator<Boolean> conditionEvaluator;

	public ExpressionEvaluator<Boolean> getConditionEvaluator() {
		return conditionEvaluator;
	}

    @Override
    public void updateFilter(ExpressionEvaluator conditionEvaluator) {
        this.conditionEvaluator = conditionEvaluator;
    }

    @Override
    public void setMaxRowsToFetch(long maxRowsToFetch) {
        this.maxRowsToFetch = maxRowsToFetch;
    }
}
