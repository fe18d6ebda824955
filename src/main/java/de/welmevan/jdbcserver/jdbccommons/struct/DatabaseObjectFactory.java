/*
 * Turns parsed SQL DDL into catalog objects: a CREATE TABLESPACE tree becomes a
 * TablespaceDefinition, and a CREATE TABLE tree becomes a table definition paired with the
 * tablespace it lives in. Table creation looks up the target tablespace through CatalogManager's
 * default instance and then branches on its type. CSV columns are appended as new fields to the
 * layout's start section, while VSAM columns must resolve to fields that already exist in the
 * layout. Column clauses pass through processColumnDefinition, which expands GROUP clauses once
 * per occurrence and uses buildColumnExpression to attach occurrence-counter conditions. In VSAM
 * tables, columns named by existence or WHEN conditions are marked read-only.
 */
package de.welmevan.jdbcserver.jdbccommons.struct;

import de.welmevan.jdbcserver.jdbccomm.Constants;
import de.welmevan.jdbcserver.jdbccomm.struct.AbstractItem;
import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;
import de.welmevan.jdbcserver.jdbccomm.struct.ItemPath;
import de.welmevan.jdbcserver.jdbccomm.struct.Section;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;
import de.welmevan.jdbcserver.jdbccomm.util.Pair;
import de.welmevan.jdbcserver.jdbccommons.SQLTypes;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.ParserUtils;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser.ColumnDefContext;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser.ConstantContext;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser.CreateTableContext;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser.CreateTablespaceContext;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser.CsvOptionsContext;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser.DisjunctionContext;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser.UsesPathContext;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

public class DatabaseObjectFactory {
	/**
	 * Default patterns for DATE, TIME and TIMESTAMP columns declared without a PATTERN clause. The
	 * timestamp form puts a hyphen between date and time and keeps milliseconds.
	 */
	public static final String ISO_DATE_PATTERN = "yyyy-MM-dd";
	public static final String ISO_TIME_PATTERN = "HH:mm:ss";
	public static final String ISO_TIMESTAMP_PATTERN = "yyyy-MM-dd-HH:mm:ss.SSS";

	/**
	 * Goes through constantToString, so a hex literal that decodes to exactly one character is
	 * accepted too. For example ';' passes, while '' or 'ab' throw. The error message shows the
	 * raw literal text, not the collapsed one.
	 */
	private static char constantToChar(ConstantContext con) throws SQLException {
		String r = constantToString(con);
		if (r.length() != 1) {
			throw new SQLException("The value \"" + con.value.toString() + "\" is not a single character");
		}
		return r.charAt(0);
	}

	/**
	 * A doubled quote in a string constant collapses to one, and number constants are returned as
	 * parsed. A hex literal is decoded to bytes and turned into a String with the platform default
	 * charset. Invalid hex becomes an SQLException, and any other constant kind is a RuntimeException.
	 */
	private static String constantToString(ConstantContext con) throws SQLException {
		if (con.StringLiteral() != null) {
			return con.value.toString().replace("''", "'");
		} else if (con.number() != null) {
			return con.value.toString();
		} else if (con.HexLiteral() != null) {
			try {
				// Hex.decodeHex rejects an odd number of digits or a non-hex character with a
				// DecoderException, which is rethrown as an SQLException.
				return new String(Hex.decodeHex(con.value.toString().toCharArray()));
			} catch (DecoderException e) {
				throw new SQLException(e);
			}
		} else {
			throw new RuntimeException("Unsupported value for constant");
		}
	}

	/**
	 * Each option may appear at most once, and an absent option leaves its setting on ts
	 * untouched. Options are applied in a fixed order, so a later invalid option can throw after
	 * earlier setters have already changed ts.
	 */
	public static void applyCsvTablespaceAttributes(TablespaceDefinition ts, CsvOptionsContext ctx) throws SQLException {
		if (null != ctx.coldelOption() && !ctx.coldelOption().isEmpty()) {
			if (ctx.coldelOption().size() > 1) throw new SQLException("COLDEL must be specified only once");
			ts.setCSVColumnDelimiter(DatabaseObjectFactory.constantToChar(ctx.coldelOption(0).constant()));
		}
		if (null != ctx.chardelOption() && !ctx.chardelOption().isEmpty()) {
			if (ctx.chardelOption().size() > 1) throw new SQLException("CHARDEL must be specified only once");
			ts.setCSVStringDelimiter(DatabaseObjectFactory.constantToChar(ctx.chardelOption(0).constant()));
		}
		if (null != ctx.decptOption() && !ctx.decptOption().isEmpty()) {
			if (ctx.decptOption().size() > 1) throw new SQLException("DECPT must be specified only once");
			ts.setCSVDecimalDelimiter(DatabaseObjectFactory.constantToChar(ctx.decptOption(0).constant()));
		}
		if (null != ctx.headerOption() && !ctx.headerOption().isEmpty()) {
			if (ctx.headerOption().size() > 1) throw new SQLException("HEADER must be specified only once");
			ts.setCSVHeader(ctx.headerOption(0).YES() != null);
		}
		if (null != ctx.boolvaluesOption() && !ctx.boolvaluesOption().isEmpty()) {
			if (ctx.boolvaluesOption().size() > 1)
				throw new SQLException("BOOLVALUES must be specified only once");
			// BOOLVALUES carries two constants: the first is the text for true, the second the
			// text for false.
			ts.setCSVBoolean(true, DatabaseObjectFactory.constantToString(ctx.boolvaluesOption(0).constant(0)));
			ts.setCSVBoolean(false, DatabaseObjectFactory.constantToString(ctx.boolvaluesOption(0).constant(1)));
		}
		if (null != ctx.csvQuoteMode() && !ctx.csvQuoteMode().isEmpty()) {
			if (ctx.csvQuoteMode().size() > 1) throw new SQLException("QUOTE must be specified only once");
			// If none of the four keywords is present, the quote mode stays as it was.
			if (ctx.csvQuoteMode(0).ALL() != null) {
				ts.setCSVQuoteMode(TablespaceDefinition.CsvQuoteMode.ALL);
			} else if (ctx.csvQuoteMode(0).STRINGS() != null) {
				ts.setCSVQuoteMode(TablespaceDefinition.CsvQuoteMode.STRINGS);
			} else if (ctx.csvQuoteMode(0).MINIMAL() != null) {
				ts.setCSVQuoteMode(TablespaceDefinition.CsvQuoteMode.MINIMAL);
			} else if (ctx.csvQuoteMode(0).NONE() != null) {
				ts.setCSVQuoteMode(TablespaceDefinition.CsvQuoteMode.NONE);
			}
		}
		if (null != ctx.cacheSize() && !ctx.cacheSize().isEmpty()) {
			if (ctx.cacheSize().size() > 1) throw new SQLException("CACHESIZE must be specified only once");
			// The number is parsed as an int, so text beyond int range fails with
			// NumberFormatException. It is then widened to long so the unit multiplication cannot
			// overflow. For example, 2047 MB gives 2146435072 and passes, while 2048 MB gives
			// 2147483648 and is rejected. Without KB or MB the number is taken as bytes.
			long cacheSize = Integer.valueOf(ctx.cacheSize(0).number().getText()).intValue();
			if (ctx.cacheSize(0).KB() != null) {
				cacheSize = cacheSize * 1024;
			} else if (ctx.cacheSize(0).MB() != null) {
				cacheSize = cacheSize * 1024 * 1024;
			}
			if (cacheSize > Integer.MAX_VALUE) {
				throw new SQLException("Cache size for CSV tablespace must not exceed 2048 MB");
			}
			// A negative result is clamped to 0 before the narrowing cast.
			ts.setCSVCacheSize((int) Math.max(cacheSize, 0));
		}

	}

	/**
	 * The name is upper-cased, or null when no identifier is given. Created and altered timestamps
	 * come from two separate Date objects, so they can differ by a millisecond. CSV options are
	 * applied only with the CSV keyword; otherwise the type keeps TablespaceDefinition's default.
	 */
	public static TablespaceDefinition create(CreateTablespaceContext ctx, String creator) throws SQLException {
		String name = ctx.identifier() != null ? ctx.identifier().value.toUpperCase() : null;
		TablespaceDefinition tablespaceDefinition = new TablespaceDefinition();
		tablespaceDefinition.setName(name);
		tablespaceDefinition.setCreator(creator);
		tablespaceDefinition.setCreatedTimestamp(new Timestamp(new Date().getTime()));
		tablespaceDefinition.setAlteredTimestamp(new Timestamp(new Date().getTime()));
		if (ctx.CSV() != null) {
			tablespaceDefinition.setTablespaceType(TablespaceDefinition.TablespaceType.CSV);
			applyCsvTablespaceAttributes(tablespaceDefinition, ctx.csvOptions());
		}
		if (ctx.READONLY() != null) {
			tablespaceDefinition.setReadOnly(true);
		}
		if (ctx.dfsortClause() != null) {
			tablespaceDefinition.setUseDfsortAccess(true);
			if (ctx.dfsortClause().THRESHOLD() != null) {
				// Integer.valueOf throws NumberFormatException for text that is not an int.
				tablespaceDefinition.setMinThreshold(Integer.valueOf(ctx.dfsortClause().number().getText()));
			}
			List<String> options = new LinkedList<>();
			// StringUtils.strip removes every leading and trailing quote from each literal, and
			// the results are joined with commas. For example, 'A' and 'B' become "A,B", and no
			// literals gives an empty string.
			for (TerminalNode opt : ctx.dfsortClause().StringLiteral()) {
				options.add(StringUtils.strip(opt.getText(), "'"));
			}
			tablespaceDefinition.setDfsortOptions(StringUtils.join(options, ","));
		}
		return tablespaceDefinition;
	}


	/**
	 * Schema and table names keep their case, whereas tablespace names are upper-cased. The
	 * tablespace comes either from a third identifier or, with FILE, from the catalog's
	 * file-to-tablespace mapping. If neither applies, tablespaceName stays null and is passed to
	 * getTablespace as is.
	 */
	public static Pair<TablespaceDefinition, TableDefinition> create(CreateTableContext ctx, String creator) throws SQLException, IOException {
		String schema = ctx.identifier(0).value;
		String name = ctx.identifier(1).value;
		String tablespaceName = null;
		if (ctx.FILE() == null && ctx.identifier().size() > 2) {
			tablespaceName = ctx.identifier(2).value.toUpperCase();
		} else if (ctx.FILE() != null && ctx.StringLiteral() != null) {
			String fileName = StringUtils.strip(ctx.StringLiteral().getText(), "'");
			tablespaceName = CatalogManager.getDefault().getTablespaceNameForFile(fileName);
			if (tablespaceName == null) {
				SQLException e = new SQLException("The file " + fileName + " is not defined as a tablespace", "42704", -204);
				Logger.getLogger(CatalogManager.class.getName()).log(Level.SEVERE, e.getMessage(), e);
				throw e;
			}
		}
		TablespaceDefinition tablespace = CatalogManager.getDefault().getTablespace(tablespaceName);
		if (tablespace == null) {
			SQLException e = new SQLException("The tablespace " + tablespaceName + " is not defined", "42704", -204);
			Logger.getLogger(CatalogManager.class.getName()).log(Level.SEVERE, e.getMessage(), e);
			throw e;
		}

		// The SYS tablespace is refused, compared without regard to case.
		if (tablespace.getName().equalsIgnoreCase("SYS")) {
			SQLException e = new SQLException("Cannot create table in system tablespace", "42832", -607);
			Logger.getLogger(CatalogManager.class.getName()).log(Level.SEVERE, e.getMessage(), e);
			throw e;
		}

		TableDefinition tableDefinition = new TableDefinition(schema, name);
		tableDefinition.setCreator(creator);
		tableDefinition.setAlteredTimestamp(new Timestamp(new Date().getTime()));
		tableDefinition.setCreatedTimestamp(new Timestamp(new Date().getTime()));
		tableDefinition.setTablespaceName(tablespaceName);

		// For CSV, each column becomes a new Field in the layout's start section, with -1 passed
		// as the offset argument. The layout is then set back on the tablespace, so the returned
		// pair carries the tablespace with the added fields. WHEN and existence conditions do not
		// lead to read-only marking in this branch.
		if (tablespace.getTablespaceType() == TablespaceDefinition.TablespaceType.CSV) {
			List<ColumnDefinition> columns = processColumnDefinition(ctx.columnDef(), tablespace.getLayout());
			TablespaceLayout csvLayout = tablespace.getLayout();
			Section mainSection = csvLayout.getStartSection();
			for (ColumnDefinition column : columns) {
				Field field = new Field(mainSection, column.getName(), column.getTypeName(), -1, column.getLength(), column.getScale());
				mainSection.addItem(field);
				tableDefinition.getColumns().add(column);
			}
			tablespace.setLayout(csvLayout);
		} else if (tablespace.getTablespaceType() == TablespaceDefinition.TablespaceType.VSAM) {
			// The WHEN condition is stored as its original source text, not as a parse tree.
			if (ctx.whenCondition() != null) {
				tableDefinition.setWhenCondition(getDisjunctionText(ctx.whenCondition().disjunction()));
			}
			ParserUtils utils = new ParserUtils();
			List<ColumnDefinition> columns = processColumnDefinition(ctx.columnDef(), tablespace.getLayout());
			for (ColumnDefinition column : columns) {
				// A column passes if its path starts with the REMAINING_BYTES marker or if the
				// layout holds a field at exactly that path; otherwise creation stops with an
				// SQLException.
				if (!column.getFieldPath().getPathElements()[0].equals(TablespaceLayout.REMAINING_BYTES)
						&& null == tablespace.getLayout().getField(column.getFieldPath())) {
					SQLException e = new SQLException(String.format("The specified path %s of column %s is not defined", column.getFieldPath().toString(), column.getName()), "42703", -205);
					Logger.getLogger(CatalogManager.class.getName()).log(Level.SEVERE, e.getMessage(), e);
					throw e;
				}
				tableDefinition.getColumns().add(column);
				// The existence expression is kept as text and is parsed again here, so that every
				// column it names can be marked read-only.
				if (column.getExistenceExpression() != null) {
					DisjunctionContext disjuncation = utils.parseDisjuncation(column.getExistenceExpression());
					updateReadOnlyColumns(tableDefinition, ParserUtils.getReferencedColumns(disjuncation));
				}
			}
			if (ctx.whenCondition() != null) {
				// Columns named in the table's WHEN condition are marked read-only after all
				// columns have been added.
				updateReadOnlyColumns(tableDefinition, ParserUtils.getReferencedColumns(ctx.whenCondition().disjunction()));
			}
		} else {
			// Tablespace types other than CSV and VSAM are rejected.
			SQLException e = new SQLException(String.format("Unsupported tablespace type"), "56038", -4700);
			Logger.getLogger(CatalogManager.class.getName()).log(Level.SEVERE, e.getMessage(), e);
			throw e;
		}

		return new Pair<>(tablespace, tableDefinition);
	}

	/**
	 * Slices the original character stream from the first token's start to the last token's stop;
	 * both ends are inclusive in Interval. This keeps whitespace and layout between tokens, which
	 * joining the token texts would lose.
	 */
	public static String getDisjunctionText(DisjunctionContext disjunction) {
		int startIndex = disjunction.start.getStartIndex();
		int stopIndex = disjunction.stop.getStopIndex();
		Interval interval = new Interval(startIndex, stopIndex);
		CharStream inputStream = disjunction.getStart().getInputStream();
		return inputStream.getText(interval);
	}

	/**
	 * Plain columns are converted directly. A GROUP must name a path that exists in the layout;
	 * its nested column definitions are processed recursively, and their paths are then prefixed
	 * with the group path. For example, group path [ORDER, ITEM] and column path [QTY] give
	 * [ORDER, ITEM, QTY]. The result is in declaration order, and all occurrences of one group are
	 * contiguous.
	 */
	private static List<ColumnDefinition> processColumnDefinition(List<ColumnDefContext> defs, TablespaceLayout layout) throws NumberFormatException, SQLException {
		List<ColumnDefinition> columns = new LinkedList<>();
		for (ColumnDefContext columnDef : defs) {
			if (columnDef.GROUP() != null) {
				String groupName = columnDef.identifier().value;
				ItemPath groupPath = createFieldPath(columnDef.usesPath());
				AbstractItem groupItem = layout.getItem(groupPath);
				if (groupItem == null) {
					throw new SQLException(String.format("The specified path %s of group %s is not valid", groupPath.toString(), groupName), "42703", -205);
				}
				String[] groupPathElements = groupPath.getPathElements();
				List<ColumnDefinition> groupColumns = processColumnDefinition(columnDef.columnDef(), layout);
				// Expand the group's columns once per occurrence, numbering the names
				for (int i = 1; i <= groupItem.getMaximumOccurrences(); i++) {
					for (ColumnDefinition column : groupColumns) {
						String[] columnPathElements = column.getFieldPath().getPathElements();
						String[] newItemPathStr = new String[groupPathElements.length + columnPathElements.length];
						System.arraycopy(groupPathElements, 0, newItemPathStr, 0, groupPathElements.length);
						System.arraycopy(columnPathElements, 0, newItemPathStr, groupPathElements.length, columnPathElements.length);
						ItemPath newItemPath = new ItemPath(newItemPathStr);
						// Each occurrence works on a deep copy, so the template in groupColumns
						// keeps its relative path and its original IF expression for the next
						// round.
						ColumnDefinition newColumn = column.deepCopy();
						newColumn.setFieldPath(newItemPath);
						// The :group: marker in a column name is replaced by the occurrence number
						// padded to three digits. For example, QTY:ITEM: in group ITEM at
						// occurrence 3 becomes QTY003. A name without the marker is left
						// unchanged.
						String newColumnName = StringUtils.replace(newColumn.getName(), ":" + groupName + ":", String.format("%03d", i));
						newColumn.setName(newColumnName);
						columns.add(newColumn);
						// The column is added to the list before its expression is built, so the
						// counter lookup below also sees the columns expanded so far, including
						// this one. The column's own IF condition is kept and joined with AND.
						String expression = buildColumnExpression(layout, newColumn.getFieldPath(), i, columns);
						// For example, a counter condition "CNT" >= 2 and the IF text X = 1
						// combine to "CNT" >= 2 AND (X = 1). The IF text alone is used when no
						// counter applies.
						if (column.getExistenceExpression() != null) {
							expression = expression == null ? column.getExistenceExpression() : expression + " AND (" + column.getExistenceExpression() + ")";
						}
						newColumn.setExistenceExpression(expression);
					}
				}
			} else {
				columns.add(createColumnDefinition(columnDef));
			}
		}
		return columns;
	}

	/**
	 * Walks up the ancestors of path, starting at its direct parent, until there is no parent or
	 * an ancestor is not found in the layout. Every ancestor with an occurrence counter adds one
	 * condition, and each condition uses the same occurenceNo. Returns null when no ancestor has a
	 * counter.
	 */
	private static String buildColumnExpression(TablespaceLayout layout, ItemPath path, int occurenceNo, List<ColumnDefinition> columns) throws SQLException {
		List<String> expressions = new LinkedList<>();
		ItemPath parentPath = path;
		while ((parentPath = parentPath.getParentPath()) != null) {
			AbstractItem item = layout.getItem(parentPath);
			if (item == null) {
				break;
			}
			if (item.getOccurrenceCounterField() != null) {
				// The counter field is searched for starting from the item's parent.
				Field field = TablespaceLayout.findOccurrenceCounterField(item.getParent(), item.getOccurrenceCounterField());
				if (field == null) {
					throw new RuntimeException("The occurrence counter field " + item.getOccurrenceCounterField() + " must be located before " + path.toString());
				}
				ColumnDefinition matchedColumn = null;
				// The loop does not stop at the first match, so when several columns map the
				// counter's path, the last one in the list is used. Only columns already in the
				// list can match, so the counter column must come before the group's expanded
				// columns.
				for (ColumnDefinition column : columns) {
					if (column.getFieldPath().equals(field.getFieldPath())) {
						matchedColumn = column;
					}
				}
				if (matchedColumn == null) {
					throw new SQLException("The occurrence counter field " + field.getFieldPath().toString() + " is not in table", "42703", -205);
				} else {
					// The column name is double-quoted as a delimited identifier so its case is
					// kept. For example, counter column CNT at occurrence 2 yields "CNT" >= 2.
					expressions.add(String.format("\"%s\" >= %d", matchedColumn.getName(), occurenceNo));
				}
			}
		}
		// Conditions from several ancestor levels are joined with AND, for example "A" >= 2 AND
		// "B" >= 2.
		return expressions.isEmpty() ? null : StringUtils.join(expressions, " AND ");
	}

	/**
	 * The name is length-checked and the column is nullable unless NOT is present. The type name
	 * is upper-cased and validated with SQLTypes.valueOf; any exception from that call becomes an
	 * SQLException. The switch below then reads the numbers in the type spec according to the JDBC
	 * type code the column reports.
	 */
	private static ColumnDefinition createColumnDefinition(ColumnDefContext columnDef) throws SQLException, NumberFormatException {
		String columnName = columnDef.identifier().value;
		CatalogManager.checkLength(columnName, "column name", Constants.MAX_COLUMN_NAME_LENGTH);
		ColumnDefinition cd = new ColumnDefinition(columnName);
		cd.setNullable(columnDef.NOT() == null);
		String typeName = columnDef.typeSpec().ID().getText().toUpperCase();
		try {
			SQLTypes.valueOf(typeName);
			cd.setTypeName(typeName);
		} catch (Exception e) {
			throw new SQLException("Invalid column data type specified: " + typeName, "42815", -171);
		}
		switch (cd.getType()) {
		case Types.LONGNVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.BINARY:
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR:
			// For character and binary types the one allowed number is the length, with a default
			// of 1. For example, CHAR gives length 1 and VARCHAR(20) gives 20, while a second
			// number throws.
			cd.setLength(columnDef.typeSpec().number().size() > 0 ? Integer.parseInt(columnDef.typeSpec().number(0).getText()) : 1);
			if (columnDef.typeSpec().number().size() > 1) {
				throw new SQLException(cd.getTypeName() + " cannot have a scale");
			}
			break;
		case Types.DECIMAL:
			// DECIMAL defaults to length 5 and scale 0. For example, DECIMAL(7) gives 7,0 and
			// DECIMAL(9,2) gives 9,2.
			cd.setLength(columnDef.typeSpec().number().size() > 0 ? Integer.parseInt(columnDef.typeSpec().number(0).getText()) : 5);
			cd.setScale(columnDef.typeSpec().number().size() > 1 ? Integer.parseInt(columnDef.typeSpec().number(1).getText()) : 0);
			break;
		case Types.TIMESTAMP:
			// For TIMESTAMP the single number is the scale, with a default of 3, so TIMESTAMP(6)
			// has scale 6. A custom pattern is stored with its quotes stripped and is not
			// validated here.
			cd.setScale(columnDef.typeSpec().number().size() > 0 ? Integer.parseInt(columnDef.typeSpec().number(0).getText()) : 3);
			if (columnDef.typeSpec().PATTERN() != null) {
				String timestampPattern = StringUtils.strip(columnDef.typeSpec().StringLiteral().getText(), "'");
				cd.setTimestampPattern(timestampPattern);
			} else {
				cd.setTimestampPattern(ISO_TIMESTAMP_PATTERN);
			}
			if (columnDef.typeSpec().number().size() > 1) {
				throw new SQLException(cd.getTypeName() + " can only have a scale, not both length and scale");
			}
			break;
		case Types.DATE:
			if (columnDef.typeSpec().PATTERN() != null) {
				String datePattern = StringUtils.strip(columnDef.typeSpec().StringLiteral().getText(), "'");
				cd.setTimestampPattern(datePattern);
			} else {
				cd.setTimestampPattern(ISO_DATE_PATTERN);
			}
			break;
		case Types.TIME:
			if (columnDef.typeSpec().PATTERN() != null) {
				String timePattern = StringUtils.strip(columnDef.typeSpec().StringLiteral().getText(), "'");
				cd.setTimestampPattern(timePattern);
			} else {
				cd.setTimestampPattern(ISO_TIME_PATTERN);
			}
			break;
		// All other types accept no number at all.
		default:
			if (!columnDef.typeSpec().number().isEmpty()) {
				throw new SQLException(cd.getTypeName() + " cannot have a length and/or scale");
			}
			break;
		}
		// The IF condition is kept as source text. It is later merged with occurrence conditions
		// during group expansion, and in VSAM tables it drives read-only marking.
		if (columnDef.IF() != null) {
			cd.setExistenceExpression(getDisjunctionText(columnDef.disjunction()));
		}
		// USE or USES sets either an explicit path or a one-element path holding the
		// REMAINING_BYTES marker. Without either keyword, no field path is set.
		if (columnDef.USE() != null || columnDef.USES() != null) {
			if (columnDef.usesPath() != null) {
				ItemPath fieldPath = createFieldPath(columnDef.usesPath());
				cd.setFieldPath(fieldPath);
			} else if (columnDef.REMAINING_BYTES() != null) {
				ItemPath fieldPath = new ItemPath();
				fieldPath.setPathElements(new String[]{TablespaceLayout.REMAINING_BYTES});
				cd.setFieldPath(fieldPath);
			}
		}
		return cd;
	}

	/**
	 * Each quoted path element is stripped of quotes and upper-cased, so 'order','qty' becomes
	 * [ORDER, QTY] for layout lookups.
	 */
	private static ItemPath createFieldPath(UsesPathContext usePathCtx) throws SQLException {
		int referenceCount = usePathCtx.StringLiteral().size();
		String[] referencedFieldPath = new String[referenceCount];
		for (int i = 0; i < referenceCount; i++) {
			referencedFieldPath[i] = StringUtils.strip(usePathCtx.StringLiteral(i).getText(), "'").toUpperCase();
		}
		return new ItemPath(referencedFieldPath);
	}

	/**
	 * Each referenced name is looked up in the table definition, and the column found is set
	 * read-only.
	 */
	private static void updateReadOnlyColumns(TableDefinition tableDefinition, Set<String> referencedColumns) {
		for (String column : referencedColumns) {
			tableDefinition.getColumnDefinition(column).setReadOnly(true);
		}
	}
}
