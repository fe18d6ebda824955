/*
 * Holds what was learned about one parsed SQL statement: its parse tree, target schema, table and
 * label, and the columns it references. The table definition is fetched from the default
 * CatalogManager on first request and then cached. The fetch limit and the WHERE condition are
 * read straight from the stored parse tree, so setStatementContext must be called before either.
 */
package de.welmevan.jdbcserver.jdbccommons.sql.parser;

import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser.DisjunctionContext;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser.FetchClauseContext;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser.StatementContext;
import de.welmevan.jdbcserver.jdbccommons.struct.CatalogManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StatementInformation {
	/**
	 * The getter returns this list itself, so callers add columns through it, and the list order
	 * gives the positions that indexOf reports.
	 */
	private final List<ColumnInformation> referencedColumnList = new ArrayList<>();

	private String tableSchema;
	private String tableName;
	private String label;
	private StatementContext statementContext;
	private TableDefinition table;

	public List<ColumnInformation> getReferencedColumnList() {
		return referencedColumnList;
	}

	/**
	 * Looks up the table only while the cache is null, so a lookup that returns null is repeated
	 * on the next call, while changing schema or table name after a successful load does not
	 * refresh the cached definition.
	 */
	public TableDefinition getTable() throws SQLException {
		if (table == null) {
			table = CatalogManager.getDefault().getTableDefinition(getTableSchema(), getTableName());
		}
		return table;
	}

	/**
	 * Linear scan with case-sensitive equals that returns the first match, so for columns A, B, A
	 * a search for A gives 0 and a search for a gives -1.
	 */
	public int indexOf(final String columnName) {
		for (int i = 0; i < referencedColumnList.size(); i++)
			if (referencedColumnList.get(i).getName().equals(columnName))
				return i;
		return -1;
	}

	/**
	 * Returns -1 when there is no SELECT or no fetch clause, meaning no limit. A fetch clause
	 * without a number yields 1. Requires setStatementContext to have been called first.
	 */
	public long getMaxRowsToFetch() {
		if (statementContext.selectStatement() != null && statementContext.selectStatement().fetchClause() != null) {
			FetchClauseContext fcc = statementContext.selectStatement().fetchClause();
			if (fcc.number() == null) {
				return 1;
			}
			return Long.valueOf(fcc.number().getText());
		}
		return -1;
	}

	/**
	 * Only a SELECT's WHERE clause is returned; other statement kinds, or a SELECT without WHERE,
	 * give null, and a missing statement context throws NullPointerException.
	 */
	public DisjunctionContext getWhereCondition() {
		if (statementContext.selectStatement() != null && statementContext.selectStatement().whereClause() != null) {
			return statementContext.selectStatement().whereClause().disjunction();
		}
		return null;
	}

	public StatementContext getStatementContext() {
		return statementContext;
	}

	public void setStatementContext(final StatementContext statementContext) {
		this.statementContext = statementContext;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(final String tableName) {
		this.tableName = tableName;
	}

	public String getTableSchema() {
		return tableSchema;
	}

	public void setTableSchema(final String tableSchema) {
		this.tableSchema = tableSchema;
	}

}
