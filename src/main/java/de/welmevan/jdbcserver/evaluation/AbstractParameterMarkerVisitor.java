/*
 * Collects column metadata for the parameter markers of a statement, in the order subclasses
 * report them, as the list returned by getParameterMarkerColumns. Each reported column is copied,
 * and a pending type hint set by visitColumnFunction replaces the copy's type once, then is
 * cleared. Column lookups by name return null when no column matches.
 */
package de.welmevan.jdbcserver.evaluation;

import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserBaseVisitor;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;

import java.sql.Types;
import java.util.LinkedList;
import java.util.List;

/**
 * Resolves the parameter marks.
 */
public abstract class AbstractParameterMarkerVisitor extends SQLParserBaseVisitor<Object> {
	protected final TableDefinition tableDefinition;
	/**
	 * Initializes a new expression visitor.
	 *
	 * @param tableDefinition
	 *            The table definition of the current file.
	 *
	 */
	public AbstractParameterMarkerVisitor(TableDefinition tableDefinition) {
		this.tableDefinition = tableDefinition;
	}

	private final List<ColumnDefinition> columnParameterMarker = new LinkedList<>();

	protected void addParameterMetaData(ColumnDefinition columnDefinition) {
		// The type override below is applied to the object returned by deepCopy.
		ColumnDefinition parameterColumn = columnDefinition.deepCopy();
		if(nextParameterMarkerType != null) {
			parameterColumn.setType(nextParameterMarkerType);
			// Clearing the hint means only the next reported marker gets it; later markers keep
			// their column's own type.
			nextParameterMarkerType = null;
		}
		columnParameterMarker.add(parameterColumn);
	}

	public List<ColumnDefinition> getParameterMarkerColumns(){
		return columnParameterMarker;
	}

	protected ColumnDefinition getColumnReference(SQLParserParser.SumContext ctx) {
		try {
			// A missing node anywhere in this chain, such as a sum that is not a plain column,
			// ends in null.
			return getColumnReference(ctx.product().atom().column().identifier().value);
		} catch (NullPointerException ex) {
			return null;
		}
	}

	/*
	 * Parameter marker type detection
	 */
	protected Integer nextParameterMarkerType = null;

	/**
	 * Detects parameter marker types by analyzing their usage
	 */
	@Override
	public Object visitColumnFunction(SQLParserParser.ColumnFunctionContext ctx) {
		if(ctx.TO_DATE() != null || ctx.TO_TIME() != null || ctx.TO_TIMESTAMP()!= null) {
			nextParameterMarkerType = Types.VARCHAR;
		}
		if(ctx.TO_CHAR() != null) {
			nextParameterMarkerType = Types.TIMESTAMP;
		}
		// The hint is set before the arguments are visited, so a marker inside the function call
		// picks it up.
		return super.visitColumnFunction(ctx);
	}

	protected ColumnDefinition getColumnReference(String columnName) {
		try {
			// Returns the first column whose name equals the given name exactly, or null.
			return tableDefinition.getColumns().stream().filter(c -> c.getName().equals(columnName)).findFirst().orElse(null);
		} catch (NullPointerException ex) {
			return null;
		}
	}

	protected boolean isParameterMarker(SQLParserParser.SumContext ctx) {
		return ctx != null
				&&
				ctx.product() != null
				&&
				ctx.product().atom() != null
				&&
				ctx.product().atom().parameterMarker() != null;
	}
}
