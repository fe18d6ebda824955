/*
 * Builds sort control statements for a query. Column types map to sort format codes, and ORDER BY
 * columns, plus all referenced columns under DISTINCT, become SORT FIELDS keys at one-based record
 * positions. DISTINCT also appends a counter after the record with INREC and merges equal keys
 * with SUM, and an ExpressionOptimizer's filter text becomes an INCLUDE condition. The commands
 * come out in the order INREC, SORT, SUM.
 */
package de.welmevan.jdbcserver.sort;

import de.welmevan.jdbcserver.accessor.DataAccessor;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.ColumnInformation;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.StatementInformation;
import de.welmevan.jdbcserver.jdbccommons.struct.MainframeDataTypes;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SortUtils {
	/**
	 * STRING and both zoned types compare as plain characters; a type missing here makes
	 * getSortTypeSpec return null, and buildSortExpression throws.
	 */
	private final static Map<MainframeDataTypes,String> sortTypeMap = new HashMap<>();

	static {
		sortTypeMap.put(MainframeDataTypes.STRING,"CH");
		sortTypeMap.put(MainframeDataTypes.EXTERNAL_DECIMAL,"CH");
		sortTypeMap.put(MainframeDataTypes.EXTERNAL_FLOAT,"CH");
		
		sortTypeMap.put(MainframeDataTypes.BINARY,"BI");
		sortTypeMap.put(MainframeDataTypes.DOUBLE,"FL");
		sortTypeMap.put(MainframeDataTypes.FLOAT,"FL");
		sortTypeMap.put(MainframeDataTypes.SHORT,"FI");
		sortTypeMap.put(MainframeDataTypes.INTEGER,"FI");
		sortTypeMap.put(MainframeDataTypes.LONG,"FI");
		sortTypeMap.put(MainframeDataTypes.UNSIGNED_SHORT,"BI");
		sortTypeMap.put(MainframeDataTypes.UNSIGNED_INTEGER,"BI");
		sortTypeMap.put(MainframeDataTypes.UNSIGNED_LONG,"BI");
		sortTypeMap.put(MainframeDataTypes.PACKED_DECIMAL,"PD");
		sortTypeMap.put(MainframeDataTypes.UNSIGNED_PACKED_DECIMAL,"PD");
	}

	public static String getSortTypeSpec(String type) {
		// valueOf throws IllegalArgumentException for a name that is not a MainframeDataTypes
		// constant.
		MainframeDataTypes t = MainframeDataTypes.valueOf(type);
		return sortTypeMap.get(t);
	}
	
	public enum Order {
		ASC, DESC
	}

	/**
	 * Order is left out of equals and hashCode, so the same field with a different direction
	 * counts as a duplicate in list lookups.
	 */
	public static class SortFieldSpec {
		public int position;
		public int length;
		public Order order;
		MainframeDataTypes type;

		public SortFieldSpec(int position, int length, MainframeDataTypes type, Order order) {
			this.position = position;
			this.length = length;
			this.type = type;
			this.order = order;
		}

		@Override
		public int hashCode() {
			int hash = 7;
			hash = 79 * hash + this.position;
			hash = 79 * hash + this.length;
			hash = 79 * hash + Objects.hashCode(this.type);
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final SortFieldSpec other = (SortFieldSpec) obj;
			if (this.position != other.position) {
				return false;
			}
			if (this.length != other.length) {
				return false;
			}
			if (this.type != other.type) {
				return false;
			}
			return true;
		}
	}

	static class ColumnSpec {

		public Order order;
		public String columnName;

		public ColumnSpec(Order order, String columnName) {
			this.order = order;
			this.columnName = columnName;
		}

		public static List<ColumnSpec> createListFromOrderingColumns(List<SQLParserParser.OrderBySpecContext> orderableColumns) {
			List<ColumnSpec> list = new LinkedList<>();
			for (SQLParserParser.OrderBySpecContext spec : orderableColumns) {
				// Without DESC a column sorts ascending.
				list.add(new ColumnSpec(spec.DESC() != null ? Order.DESC : Order.ASC, spec.identifier().value));
			}
			return list;
		}

		/**
		 * Columns added for DISTINCT always sort ascending; they only need to group equal records.
		 */
		public static List<ColumnSpec> createList(List<ColumnInformation> columns) {
			List<ColumnSpec> list = new LinkedList<>();
			for (ColumnInformation column : columns) {
				list.add(new ColumnSpec(Order.ASC, column.getName()));
			}
			return list;
		}
	}

	private static List<SortFieldSpec> buildSortSpec(TableDefinition table, DataAccessor[] accessors, List<ColumnSpec> columnsSpecs) throws SQLException {
		List<SortFieldSpec> columns = new LinkedList<>();
		for (ColumnSpec spec : columnsSpecs) {
			int columnIndex = table.indexOfColumn(spec.columnName);
			if (columnIndex != -1) {
				DataAccessor accessor = accessors[columnIndex];
				Field field = accessor.getField();

				// Keys longer than 4092 bytes are rejected with SQLSTATE 54005 and code -136.
				if (field.getLength() > 4092) {
					throw new SQLException("The column " + spec.columnName + " is too long for sort", "54005", -136);
				}
				// The zero-based accessor position is made one-based; unlike the filter visitor,
				// no variable input shift is applied.
				columns.add(new SortFieldSpec(accessor.getPosition() + 1, field.getLength(), MainframeDataTypes.valueOf(field.getType()), spec.order));
			} else {
				// Unknown names raise SQLSTATE 42707 with code -208.
				throw new SQLException(String.format("Column %s in ORDER BY does not identify a column of the result table.", spec.columnName), "42707", -208);
			}
		}
		return columns;
	}

	public static List<String> buildSortCommand(TableDefinition td, DataAccessor[] accessors, StatementInformation statement, int lrecl) throws SQLException, IOException {
		List<String> commands = new LinkedList<>();
		List<SortFieldSpec> sortColumns = new LinkedList<>();
		boolean distinctSpecified = statement.getStatementContext().selectStatement().DISTINCT() != null;
		//Append an eight digit counter set to 1 behind the record,
		//it is added up for duplicate records by SUM FIELDS.
		if (distinctSpecified) {
			// With an 80 byte record this gives "INREC OVERLAY=(81:C'00000001')".
			commands.add(String.format("INREC OVERLAY=(%d:C'00000001')", lrecl + 1));
		}
		SQLParserParser.OrderByClauseContext orderByClause = statement.getStatementContext().selectStatement().orderByClause();
		if (orderByClause != null) {
			// ORDER BY keys are added first, so they stay the major keys and keep their direction.
			sortColumns.addAll(buildSortSpec(td, accessors, ColumnSpec.createListFromOrderingColumns(orderByClause.orderBySpec())));
		}
		if (distinctSpecified) {
			//All referenced columns become sort keys, so that duplicates share the same key
			List<ColumnSpec> selectedColumns = ColumnSpec.createList(statement.getReferencedColumnList());
			for (SortFieldSpec sortFieldSpec : buildSortSpec(td, accessors, selectedColumns)) {
				// Because equals ignores order, a column already in ORDER BY keeps its DESC
				// direction and is not added again.
				if (!sortColumns.contains(sortFieldSpec)) {
					sortColumns.add(sortFieldSpec);
				}
			}
		}
		if (!sortColumns.isEmpty()) {
			commands.add(buildSortExpression(sortColumns));
		} else {
			// With no keys, records are copied in their input order.
			commands.add("SORT FIELDS=COPY");
		}

		if (distinctSpecified) {
			//Records with equal keys are merged into one,
			//the counter then holds the number of merged records
			commands.add(String.format("SUM FIELDS=(%d,8,ZD)", lrecl + 1));
		}
		return commands;
	}

	private static String buildSortExpression(List<SortFieldSpec> columns) throws RuntimeException {
		StringBuilder sb = new StringBuilder();
		sb.append("SORT FIELDS=(");
		boolean isFirst = true;
		for (SortFieldSpec spec : columns) {
			if (!isFirst) {
				sb.append(",");
			}
			String typeName = sortTypeMap.get(spec.type);
			if (typeName == null) {
				throw new RuntimeException("Type " + spec.type + " is not supported for DFSORT");
			}
			// A 4 byte packed key at position 10, descending, renders as "10,4,PD,D".
			sb.append(String.format("%d,%d,%s,%s", spec.position, spec.length, typeName, spec.order == Order.ASC ? "A" : "D"));
			isFirst = false;
		}
		sb.append(")");
		return sb.toString();
	}

	public static List<String> buildIncludeCommand(ExpressionOptimizer opt) {
		List<String> commands = new LinkedList<>();  
		// A filter of 16384 characters or more produces no INCLUDE statement, and the list is then
		// empty.
		if(opt.getSortFilterExpression() != null && opt.getSortFilterExpression().length() < 16384) {
			//If it is null or too long, do not apply the filter expression here.
			commands.add(String.format("INCLUDE COND=(%s)", opt.getSortFilterExpression()));
		}
		return commands;
	}
}
