/*
 * Splits a parsed disjunction into sort filter text and an SQL remainder, all within the
 * constructor. A SortStatementVisitor renders the conditions it can express as sort condition
 * text. A TreeOptimizer rebuilds the source text of the conditions it cannot express, and that
 * text is parsed again into a disjunction tree. A null context leaves all three results null, and
 * the getters only return what the constructor stored.
 */
package de.welmevan.jdbcserver.sort;

import de.welmevan.jdbcserver.accessor.DataAccessor;
import de.welmevan.jdbcserver.command.sql.ParameterValueData;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.util.Pair;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.ParserUtils;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;

public class ExpressionOptimizer {
	private final TreeOptimizer treeOptimizer;
	private final SortStatementVisitor filterVisitor;
	private final DataAccessor[] accessors;
	private final TableDefinition tableDefinition;
	private String sortFilterExpression;
	private SQLParserParser.DisjunctionContext optimizedDisjunction;
	private String optimizedExpression;

	public ExpressionOptimizer(TableDefinition table, DataAccessor[] accessors, Charset charset, ParameterValueData pvd, SQLParserParser.DisjunctionContext ctx) throws IOException, SQLException {
		this.tableDefinition = table;
		this.accessors = accessors;
		this.filterVisitor = new SortStatementVisitor(table, accessors, charset, pvd);
		// The tree optimizer gets this same visitor, so both judge what is expressible with the
		// same column positions and parameter values.
		this.treeOptimizer = new TreeOptimizer(filterVisitor);
		if(ctx != null) {
			Pair<Boolean, String> pair = filterVisitor.visitDisjunction(ctx);
			// The text is kept even when the flag is false, because a partly expressible
			// conjunction still yields text for its expressible part.
			sortFilterExpression = pair.second();
			optimizedExpression = treeOptimizer.visitDisjunction(ctx);
			// A null remainder means the filter covers the whole condition, so
			// optimizedDisjunction stays null.
			if (optimizedExpression != null) {
				ParserUtils parseUtils = new ParserUtils();
				optimizedDisjunction = parseUtils.parseDisjuncation(optimizedExpression);
			}
		}
	}

	public DataAccessor[] getAccessors() {
		return accessors;
	}

	public TableDefinition getTableDefinition() {
		return tableDefinition;
	}

	public SQLParserParser.DisjunctionContext getOptimizedDisjunction() {
		return optimizedDisjunction;
	}

	public String getOptimizedExpression() {
		return optimizedExpression;
	}

	public String getSortFilterExpression() {
		return sortFilterExpression;
	}
	
	
}
