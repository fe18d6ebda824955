/*
 * Projects a table row onto the columns named in a SELECT statement. The constructor keeps the
 * parsed select clause and an expression evaluator over the table's columns.
 * getOnlySelectedColumns binds a row into the evaluator and evaluates each column reference in
 * order. Rows of non-select statements and of SELECT * pass through unchanged.
 */
package de.welmevan.jdbcserver;

import de.welmevan.jdbcserver.evaluation.ExpressionEvaluator;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.StatementInformation;

import java.sql.SQLException;
import java.util.List;

public class RecordTransformer {

	private ExpressionEvaluator<Object> columnSelector;
	private SQLParserParser.SelectStatementContext selectContext;
	private TableDefinition tableDefinition;

	public RecordTransformer(StatementInformation si, TableDefinition tableDefinition) throws SQLException {
		this.tableDefinition = tableDefinition;
		SQLParserParser.StatementContext context = si.getStatementContext();
		if (context.selectStatement() != null) {
			this.selectContext = context.selectStatement();
			this.columnSelector = new ExpressionEvaluator<Object>(tableDefinition);
		}
	}

	/**
	 * The input is indexed like the table's columns, and each value is cast to Comparable and
	 * bound to its column name; with columns A, B, C and SELECT C, A, the output is [C's value,
	 * A's value].
	 */
	public Object[] getOnlySelectedColumns(Object[] input) throws SQLException {
		if (columnSelector != null && selectContext.STAR() == null) {
			for (int i = 0; i < tableDefinition.getColumns().size(); i++)
				columnSelector.setValue(tableDefinition.getColumns().get(i).getName(), (Comparable) input[i]);
			List<SQLParserParser.ColRefContext> selectedColumns = selectContext.colRef();
			Object[] output = new Object[selectedColumns.size()];
			for (int i = 0; i < selectedColumns.size(); i++)
				output[i] = columnSelector.evaluate(selectedColumns.get(i));
			return output;
		} else {
			return input;
		}
	}

}
