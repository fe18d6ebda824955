/*
 * Runs SQL text through ParserUtils and the ANTLR parse tree it builds and checks what comes back.
 * For queries and data changes, StatementInformation must hold the table, label, columns,
 * condition and row limit. For CREATE, ALTER and DROP of tablespaces and tables, the clause nodes
 * are checked, as are the forms of GRANT and REVOKE. Bad syntax must give SQL state 42601, and a
 * bare condition must nest as expected.
 */
package de.welmevan.jdbcserver.jdbccommons.sql.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.util.Set;

import org.antlr.v4.runtime.misc.Interval;
import org.junit.jupiter.api.Test;

class SQLParserTest {

	/**
	 * Returns only the parse tree of the statement, for tests that walk grammar nodes directly.
	 */
	private static SQLParserParser.StatementContext parse(final String sql) throws Exception {
		return new ParserUtils().parseSQL(sql).getStatementContext();
	}

	@Test
	void selectGivesTableColumnsConditionAndLimit() throws Exception {
		final StatementInformation si = new ParserUtils().parseSQL("select \"Mixed\" AS lbl, A + 1, B FROM app.\"Cust\" c"
				+ " WHERE ((A) = 1) AND (B = ? OR NOT C IN ('x', -2)) AND D LIKE 'a%' ORDER BY B DESC FETCH FIRST 5 ROWS ONLY");
		// Unquoted names are upper-cased, so app becomes APP and c becomes C, while the quoted
		// "Cust" and "Mixed" keep their case.
		assertEquals("APP", si.getTableSchema());
		assertEquals("Cust", si.getTableName());
		assertEquals("C", si.getLabel());
		assertEquals("Mixed", si.getReferencedColumnList().get(0).getName());
		assertEquals("LBL", si.getReferencedColumnList().get(0).getLabel());
		// A + 1 has no column name, so it gets one from its position; as the second column it is
		// COL002.
		assertEquals("COL002", si.getReferencedColumnList().get(1).getName());
		assertEquals(5, si.getMaxRowsToFetch());
		// The column set is gathered from every part of the condition (parentheses, OR, NOT IN and
		// LIKE), with each name appearing once.
		assertEquals(Set.of("A", "B", "C", "D"), ParserUtils.getReferencedColumns(si.getWhereCondition()));
		final SQLParserParser.SelectStatementContext select = si.getStatementContext().selectStatement();
		assertNull(select.STAR());
		assertNotNull(select.orderByClause().orderBySpec(0).DESC());
		// FETCH FIRST ROW ONLY with no count means one row.
		assertEquals(1, new ParserUtils().parseSQL("SELECT * FROM T FETCH FIRST ROW ONLY").getMaxRowsToFetch());
	}

	@Test
	void dataChangesGiveTableAndValues() throws Exception {
		final SQLParserParser.InsertStatementContext insert = parse("INSERT INTO APP.T (A, B) VALUES (?, 'it''s')").insertStatement();
		assertEquals("T", insert.name().identifier().value);
		assertEquals(2, insert.identifier().size());
		// Parameter markers are numbered from 0 in order of appearance; in the UPDATE below, the
		// second marker is number 1.
		assertEquals(0, insert.sum(0).product().atom().parameterMarker().no);
		// The constant keeps the doubled quote as written; the parser does not unescape it.
		assertEquals("it''s", insert.sum(1).product().atom().constant().value);

		final SQLParserParser.UpdateStatementContext update = parse("UPDATE APP.T SET A = ?, B = B - 1 WHERE C = ?").updateStatement();
		assertEquals("B", update.updateSpec(1).identifier().value);
		assertNotNull(update.updateSpec(1).sum().MINUS());
		assertEquals(1, update.whereClause().disjunction().conjunction().bool().equation().sum(1).product().atom().parameterMarker().no);

		// A hex constant such as X'c1' is accepted in a condition.
		final StatementInformation delete = new ParserUtils().parseSQL("DELETE FROM APP.T WHERE A = X'c1'");
		assertEquals("APP", delete.getTableSchema());
		assertEquals("T", delete.getTableName());
	}

	@Test
	void ddlGivesItsClauses() throws Exception {
		final SQLParserParser.CreateTablespaceContext csv = parse("CREATE CSV TABLESPACE ts USES '/d/t.csv' ENCODING 'UTF-8' STRICT"
				+ " COLDEL ';' HEADER YES BOOLVALUES ('Y', 'N') QUOTE ALL CACHESIZE 4 MB").createStatement().createTablespace();
		assertNotNull(csv.CSV());
		assertEquals("/d/t.csv", csv.fileName().fileNameStr);
		assertNotNull(csv.fileName().encodingSpec().STRICT());
		// getText of a constant node includes its quotes.
		assertEquals("'N'", csv.csvOptions().boolvaluesOption(0).constant(1).getText());
		assertNotNull(csv.csvOptions().cacheSize(0).MB());

		final SQLParserParser.CreateTablespaceContext vsam = parse("CREATE TABLESPACE TS USES 'HLQ.KSDS' READONLY DFSORT THRESHOLD 10"
				+ " DESCRIBED BY COBOL 'HLQ.LIB(REC)' REPLACING ':P:' BY 'X'").createStatement().createTablespace();
		assertNull(vsam.CSV());
		assertEquals("10", vsam.dfsortClause().number().getText());
		// Each REPLACING pair makes one replacingClause.
		assertEquals(1, vsam.tablespaceDescriptionClause().replacingClause().size());

		final String when = "Rec_Type = 'c'";
		// The WHEN text is kept in a variable so its exact source span can be compared below.
		final SQLParserParser.CreateTableContext table = parse("CREATE TABLE APP.T (A DECIMAL (7 , 2) NOT NULL USES 'R'.'A',"
				+ " GROUP G USES 'R'.'G' (\"L:G:\" CHAR(4) USES 'L' IF A > 0), R BINARY(9) USES REMAINING_BYTES) IN TS WHEN " + when)
				.createStatement().createTable();
		assertEquals("TS", table.identifier(2).value);
		// number(1) is the scale 2 of DECIMAL (7 , 2); spaces inside the parentheses are allowed.
		assertEquals("2", table.columnDef(0).typeSpec().number(1).getText());
		assertNotNull(table.columnDef(1).GROUP());
		assertNotNull(table.columnDef(1).columnDef(0).IF());
		assertNotNull(table.columnDef(2).REMAINING_BYTES());
		final SQLParserParser.DisjunctionContext d = table.whenCondition().disjunction();
		// Reading the input stream from the first token's start to the last token's end gives the
		// original text with its spacing. getText on the context would instead join the tokens
		// without whitespace.
		assertEquals(when, d.start.getInputStream().getText(Interval.of(d.start.getStartIndex(), d.stop.getStopIndex())));

		assertEquals("T", new ParserUtils().parseSQL("ALTER TABLE APP.T ALTER COLUMN A SET DATA TYPE VARCHAR(9)").getTableName());
		assertNotNull(parse("ALTER TABLESPACE TS COLDEL '|'").alterTablespace().csvOptions().coldelOption(0));
		// DEACTIVATE DFSORT in ALTER TABLESPACE is parsed under the csvOptions node.
		assertNotNull(parse("ALTER TABLESPACE TS DEACTIVATE DFSORT").alterTablespace().csvOptions());
		assertEquals("T", parse("DROP TABLE APP.T").dropStatement().dropTable().name().identifier().value);
		// A trailing semicolon is accepted.
		assertNotNull(parse("DROP TABLESPACE TS PURGE;").dropStatement().dropTablespace().PURGE());
	}

	@Test
	void grantAndRevoke() throws Exception {
		final SQLParserParser.GrantStatementContext grant = parse("GRANT SELECT, DELETE ON TABLE APP.T TO U1, U2").grantStatement();
		// GRANT on a table and GRANT of user rights are separate rules, grantTable and grantUser,
		// and REVOKE is split the same way.
		assertEquals(2, grant.grantTable().tablePermission().size());
		assertEquals("T", grant.grantTable().name().identifier().value);
		assertEquals(2, grant.grantTable().userSpecs().userSpec().size());
		assertNotNull(parse("GRANT CREATETB, DROPTS TO U1").grantStatement().grantUser().userPermission(1).DROPTS());
		assertNotNull(parse("REVOKE ALL ON APP.T FROM U1").grantStatement().revokeTable().ALL());
		assertNotNull(parse("REVOKE SYSADM FROM U1").grantStatement().revokeUser().userPermission(0).SYSADM());
	}

	@Test
	void wrongStatementFailsWith42601() {
		// The four statements fail in different ways: an empty select list, a WHERE with no
		// condition, a word after the table label, and DROP TABLE without a schema.
		for (final String sql : new String[] { "SELECT FROM APP.T", "SELECT * FROM APP.T WHERE", "SELECT * FROM APP.T C junk", "DROP TABLE T" }) {
			final SQLException ex = assertThrows(SQLException.class, () -> new ParserUtils().parseSQL(sql));
			assertEquals("42601", ex.getSQLState());
		}
	}

	@Test
	void conditionNestsToTheRightWithAndBeforeOr() throws Exception {
		// parseDisjuncation parses a condition on its own. AND binds tighter than OR, so the left
		// conjunction holds only A = 1, and the right one holds B - 2 - 3 = 4 AND C IS NOT NULL.
		// Minus nests to the right, giving B, then a sum of 2 and 3.
		final SQLParserParser.DisjunctionContext d = new ParserUtils().parseDisjuncation("A = 1 OR B - 2 - 3 = 4 AND C IS NOT NULL");
		assertNull(d.conjunction().conjunction());
		final SQLParserParser.ConjunctionContext right = d.disjunction().conjunction();
		final SQLParserParser.SumContext sum = right.bool().equation().sum(0);
		assertEquals("B", sum.product().atom().column().identifier().value);
		assertEquals("2", sum.sum().product().getText());
		assertEquals("3", sum.sum().sum().getText());
		assertNotNull(right.conjunction().bool().equation().IS());
	}
}
