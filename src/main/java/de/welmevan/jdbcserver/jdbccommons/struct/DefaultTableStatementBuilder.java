/*
 * Turns a tree of sections and fields into the text of a table-creation statement.
 * buildTableStatement walks the tree depth first from the configured root section and repeats each
 * item up to its maximum occurrences. It emits one column per field occurrence, in tree order.
 * Each column gets a unique name, an SQL type derived from the field's mainframe type and, under
 * occurrence counters, a condition on counter columns emitted earlier. The columns, table name,
 * schema, tablespace and optional when condition are then filled into the createTable.ftl resource
 * beside this class.
 */
package de.welmevan.jdbcserver.jdbccommons.struct;

import de.welmevan.jdbcserver.jdbccomm.struct.AbstractItem;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;
import de.welmevan.jdbcserver.jdbccomm.struct.ItemPath;
import de.welmevan.jdbcserver.jdbccomm.struct.Section;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;
import de.welmevan.jdbcserver.jdbccomm.util.Pair;
import de.welmevan.xdm.utils.template.TemplateUtilities;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;

public class DefaultTableStatementBuilder {

	private BuilderConfiguration builderConfiguration;
	
	/**
	 * One generated column: its unique name, SQL type text, the field path it came from and its
	 * occurrence condition, which is null when no counter applies.
	 */
	public static class ColumnSpec {
		private final String name;
		private final String type;
		private final ItemPath uses;
		private final String expression;
		
		public ColumnSpec(String name, String type, ItemPath uses, String expression) {
			this.name = name;
			this.type = type;
			this.uses = uses;
			this.expression = expression;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		/**
		 * Quotes each path element in single quotes and joins them with dots, so elements A and B
		 * give 'A'.'B'.
		 */
		public String getUses() {
			List<String> strs = new LinkedList<>();
			for (String use : uses.getPathElements()) {
				strs.add("'" + use + "'");
			}
			return StringUtils.join(strs, ".");
		}

		public String getExpression() {
			return expression;
		}
	}

	/**
	 * Input for one statement; the when condition stays null unless set through the chainable
	 * whenCondition, and is passed to the template as is.
	 */
	public static class BuilderConfiguration {

		String tablespaceName;
		Section rootSection;
		String tableSchema;
		String tableName;
		String whenCondition;

		public BuilderConfiguration(String tablespaceName, Section rootSection, String tableSchema, String tableName) {
			super();
			this.tablespaceName = tablespaceName;
			this.rootSection = rootSection;
			this.tableSchema = tableSchema;
			this.tableName = tableName;
		}

		public BuilderConfiguration whenCondition(String whenCondition) {
			this.whenCondition = whenCondition;
			return this;
		}

		public String getTablespaceName() {
			return tablespaceName;
		}

		public Section getRootSection() {
			return rootSection;
		}

		public String getTableSchema() {
			return tableSchema;
		}

		public String getTableName() {
			return tableName;
		}

		public String getWhenCondition() {
			return whenCondition;
		}

	}

	public DefaultTableStatementBuilder(BuilderConfiguration builderConfiguration) {
		this.builderConfiguration = builderConfiguration;
	}

	/**
	 * Path and spec pairs are kept while building so that later fields can find counter columns by
	 * field path; only the specs reach the template. Returns null when the template raises a
	 * ScriptException.
	 */
	public String buildTableStatement() {
		List<Pair<ItemPath, ColumnSpec>> workingStorage = new LinkedList<>();
		buildColumns(workingStorage, builderConfiguration.getRootSection());
		List<ColumnSpec> columns = new LinkedList<>();
		for (Pair<ItemPath, ColumnSpec> p : workingStorage) {
			columns.add(p.second());
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", builderConfiguration.getTableName());
		map.put("schema", builderConfiguration.getTableSchema());
		map.put("columns", columns);
		map.put("tablespace", builderConfiguration.getTablespaceName());
		map.put("when", builderConfiguration.getWhenCondition());
		try {
			String createTableStmt = TemplateUtilities.tailor(
					new InputStreamReader(getClass().getResourceAsStream("createTable.ftl"), StandardCharsets.UTF_8),
					map);
			return createTableStmt;
		} catch (ScriptException ex) {
			return null;
		}
	}

	private void buildColumns(List<Pair<ItemPath, ColumnSpec>> outputs, AbstractItem s) {
		buildColumns(outputs, new LinkedList<>(), s);
	}

	/**
	 * The occurrences list holds one 1-based index per counter-bearing item on the path from the
	 * root, outermost first. It is copied before a slot is appended, so the caller's list and
	 * those of sibling items keep their values. For example, a section with a counter and maximum
	 * 3 holding one field F yields F, F-002 and F-003 with conditions >= 1, >= 2 and >= 3 on the
	 * counter column. A maximum of 0 yields nothing.
	 */
	private void buildColumns(List<Pair<ItemPath, ColumnSpec>> outputs, List<Integer> occurrences, AbstractItem s) {
		if (s.getOccurrenceCounterField() != null) {
			occurrences = new LinkedList<>(occurrences);
			occurrences.add(0);
		}

		for (int i = 0; i < s.getMaximumOccurrences(); i++) {

			if (s.getOccurrenceCounterField() != null) {
				// We need to adapt to the occurrences
				occurrences.set(occurrences.size() - 1, i + 1);
			}

			if (s instanceof Field) {
				Field field = (Field) s;
				
				// The condition is built before this column is added, so the lookup sees only
				// columns of earlier fields.
				String exp = buildColumnExpression(s, occurrences, outputs);
				outputs.add(new Pair<ItemPath, ColumnSpec>(field.getFieldPath(),
						new ColumnSpec(getColumnName(outputs, field), determineType(field), field.getFieldPath(), exp)));
			} else if (s instanceof Section) {
				Section section = (Section) s;
				for (AbstractItem item : section.getItems()) {
					buildColumns(outputs, occurrences, item);
				}
			}
		}
	}

	/**
	 * MainframeDataTypes.valueOf throws IllegalArgumentException for a name that is no constant.
	 * STRING fields named FILLER in any case become BINARY, and the types listed without a mapping
	 * give an empty string; PACKED_DECIMAL with length 7 and scale 2 gives DECIMAL (7 , 2).
	 */
	protected String determineType(Field field) {
		String type = "";
		switch (MainframeDataTypes.valueOf(field.getType())) {
		case STRING:
			if (field.getName().toUpperCase().equals("FILLER")) {
				type = "BINARY (" + field.getLength() + ")";
			} else {
				type = "CHAR (" + field.getLength() + ")";
			}
			break;
		case BINARY:
			type = "BINARY (" + field.getLength() + ")";
			break;
		case SHORT:
		case UNSIGNED_SHORT:
			type = "SMALLINT";
			break;
		case LONG:
		case UNSIGNED_LONG:
			type = "BIGINT";
			break;
		case DOUBLE:
			type = "DOUBLE";
			break;
		case FLOAT:
		case EXTERNAL_FLOAT:
			type = "FLOAT";
			break;
		case EXTERNAL_DECIMAL:
		case PACKED_DECIMAL:
		case UNSIGNED_PACKED_DECIMAL:
			type = "DECIMAL (" + field.getLength() + " , " + field.getScale() + ")";
			break;
		case INTEGER:
		case UNSIGNED_INTEGER:
			type = "INTEGER";
			break;
		case BIT:
		case UNION:
		case VARYING2:
		case VARYING4:
		case POINTER:
		case NULL_TERMINATED_STRING:
		default:
			break;
		}
		return type;
	}


	/**
	 * Builds the condition under which this occurrence holds data: one "counter >= n" term for
	 * the item and for each ancestor with a counter, joined with AND, or null when none has one.
	 */
	private String buildColumnExpression(AbstractItem item, List<Integer> occurrences, List<Pair<ItemPath, ColumnSpec>> columns) {

		// The item and its ancestors are walked innermost first, while the occurrence list holds
		// the outermost level first, so the index counts down from the end.
		int currentIdx = occurrences.size() - 1;

		List<String> expressions = new LinkedList<>();
		
		for (AbstractItem parent = item; parent != null; parent = (AbstractItem) parent.getParent()) {

			if (parent.getOccurrenceCounterField() != null) {
				// The counter field is searched for from the item's own parent; if none is found,
				// generation stops with a RuntimeException.
				Field field = TablespaceLayout.findOccurrenceCounterField(item.getParent(), parent.getOccurrenceCounterField());

				if (field == null)
					throw new RuntimeException("The occurrence counter field " + parent.getOccurrenceCounterField()
							+ " must be located before " + parent.getFieldPath().toString());

				// If the counter field itself repeats, the last column built for its path is
				// taken.
				ColumnSpec matchedColumn = null;
				for (Pair<ItemPath, ColumnSpec> column : columns) {
					if (column.first().equals(field.getFieldPath())) {
						matchedColumn = column.second();
					}
				}

				// For example, occurrences [2, 3] with counter column A on the outer section and B
				// on the item give "B" >= 3 AND "A" >= 2.
				expressions.add(String.format("\"%s\" >= %d", matchedColumn.getName(), occurrences.get(currentIdx)));
				currentIdx--;
			}
		}

		return expressions.isEmpty() ? null : StringUtils.join(expressions, " AND ");
	}

	private String getColumnName(List<Pair<ItemPath, ColumnSpec>> columns, Field f) {

		return getColumnName(columns, f, 1);

	}

	/**
	 * Tries the bare name first, then a three-digit suffix from 002 on, rescanning every earlier
	 * column each time; with FILLER and FILLER-002 taken, the next filler becomes FILLER-003. A
	 * name of * counts as FILLER.
	 */
	private String getColumnName(List<Pair<ItemPath, ColumnSpec>> columns, Field f, int suffixNo) {

		String fieldName = f.getName();
		if (fieldName.equals("*")) {
			fieldName = "FILLER";
		}

		String supposedName = suffixNo == 1 ? fieldName : String.format("%s-%03d", fieldName, suffixNo);

		for (Pair<ItemPath, ColumnSpec> column : columns) {
			if (column.second().getName().equals(supposedName)) {
				return getColumnName(columns, f, suffixNo + 1);
			}
		}

		return supposedName;

	}
}
