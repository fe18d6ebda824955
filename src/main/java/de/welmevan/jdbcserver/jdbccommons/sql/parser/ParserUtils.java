/*
 * Parses SQL text with the ANTLR lexer and parser over an ANTLRNoCaseFileStream built from the
 * string, and turns the result into a StatementInformation or a bare disjunction tree. Each parse
 * resets parserError, attaches an ErrorHandler that records problems into that field, runs the
 * grammar rule, and then throws the recorded SQLException if there is one. parseSQL then fills in
 * column entries for an explicit SELECT list and the schema and table name for the recognised
 * statement kind. The static helpers work on trees that are already built and do not touch
 * parserError.
 */
package de.welmevan.jdbcserver.jdbccommons.sql.parser;

import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.dfa.DFA;

public class ParserUtils {
	/**
	 * Written by ErrorHandler callbacks during a parse and read right after it; each callback
	 * overwrites it, so only the last reported problem is thrown.
	 */
	private SQLException parserError = null;

	/**
	 * Returns the direct column name of a COLREF context or null if the data
	 * item is not a direct column (a column defined in the FROM table or
	 * virtual column with an expression)
	 *
	 * @param colref
	 * @return column name or null
	 */
	public static String getDirectColumnName(final SQLParserParser.ColRefContext colref) {
		// Walks sum, then product, then atom, then column; a nested sum or product or a leading
		// minus means an expression. A missing node along that path, such as an atom without a
		// column, throws the caught NullPointerException and yields null.
		try {
			if (colref.sum().sum() != null || colref.sum().product().product() != null || colref.sum().product().atom().MINUS() != null) {
				return null;
			}
			return colref.sum().product().atom().column().identifier().value;
		} catch (final NullPointerException ex) {
			return null;
		}
	}

	public static Set<String> getReferencedColumns(final SQLParserParser.DisjunctionContext ctx) {
		final Set<String> output = new HashSet<>();
		
		// The anonymous visitor adds the identifier of every column node it reaches to a set, so
		// repeated columns appear once.
		new SQLParserBaseVisitor<Object>() {

			@Override
			public Object visitColumn(SQLParserParser.ColumnContext ctx) {
				if (ctx.identifier() != null) {
					output.add(ctx.identifier().value);
				}
				// Calling super keeps the walk going into the children of the column node.
				return super.visitColumn(ctx);
			}

		}.visitDisjunction(ctx);
		
		return output;
	}

	/**
	 * Delegates unchanged, so any statement kind the grammar accepts is parsed here.
	 */
	public StatementInformation parseSelect(final String sql) throws IOException, SQLException {
		

		return parseSQL(sql);
	}
	
	/**
	 * Parses the text against the disjunction rule alone, such as a stand-alone condition, rather
	 * than a full statement.
	 */
	public SQLParserParser.DisjunctionContext parseDisjuncation(final String sql) throws IOException, SQLException { 
		this.parserError = null;
		
		final ANTLRInputStream in = new ANTLRNoCaseFileStream(sql);
		final SQLParserLexer lexer = new SQLParserLexer(in);
		final TokenStream tokens = new CommonTokenStream(lexer);
		final SQLParserParser parser = new SQLParserParser(tokens);
		
		// The listener must be attached before the rule method runs, because errors are reported
		// while the rule is parsing.
		parser.addErrorListener(new ErrorHandler());
		final SQLParserParser.DisjunctionContext disjunction = parser.disjunction();
		
		// A recorded error is logged at FINE and thrown, so the partly built tree is not returned.
		if (null != parserError) {
			Logger.getLogger(ParserUtils.class.getName()).log(Level.FINE, parserError.getMessage(), parserError);
			throw parserError;
		}		
		
		return disjunction;
	}

	public StatementInformation parseSQL(final String sql) throws IOException, SQLException {
		this.parserError = null;
		
		final ANTLRInputStream in = new ANTLRNoCaseFileStream(sql);
		final SQLParserLexer lexer = new SQLParserLexer(in);
		final TokenStream tokens = new CommonTokenStream(lexer);
		final SQLParserParser parser = new SQLParserParser(tokens);
		
		parser.addErrorListener(new ErrorHandler());
		final SQLParserParser.StatementContext tree = parser.statement();
		
		if (null != parserError) {
			Logger.getLogger(ParserUtils.class.getName()).log(Level.FINE, parserError.getMessage(), parserError);
			throw parserError;
		}
		final StatementInformation info = new StatementInformation();
		// With SELECT * no column entries are added, and the column list stays empty.
		if (tree.selectStatement() != null && null == tree.selectStatement().STAR()) {
			for (final SQLParserParser.ColRefContext colRef : tree.selectStatement().colRef()) {
				final ColumnInformation ci = new ColumnInformation();
				final String directColumnName = getDirectColumnName(colRef);
				if (directColumnName != null) {
					ci.setName(directColumnName);
				}
				else {
					// Uses the 1-based position among the columns already added: with two entries
					// present, the next one becomes "COL003".
					ci.setName(String.format("COL%03d", info.getReferencedColumnList().size()+1));
				}
				if (colRef.label() != null)
					ci.setLabel(colRef.label().identifier().value);
				
				info.getReferencedColumnList().add(ci);
			}
		} 
		// The tree is stored for every statement kind; create, drop or grant statements get no
		// table details below.
		info.setStatementContext(tree);

		if (tree.selectStatement() != null) {
			
			final SQLParserParser.FromClauseContext fromClause = tree.selectStatement().fromClause();
			// Without a schema in FROM, the JVM property user.name is used; insert, delete and
			// update leave the schema unset instead.
			if (fromClause.schema() != null)
				info.setTableSchema(fromClause.schema().identifier().value);
			else
				info.setTableSchema(System.getProperty("user.name"));
			
			if(fromClause.name().label()!=null)
				info.setLabel(fromClause.name().label().identifier().value);
			
			info.setTableName(fromClause.name().identifier().value);
			
		}
		else if (tree.alterTable() != null) {
			info.setTableSchema(tree.alterTable().schema().identifier().value);
			info.setTableName(tree.alterTable().name().identifier().value);
		}
		else if (tree.insertStatement() != null) {
			if (tree.insertStatement().schema() != null) {
				info.setTableSchema(tree.insertStatement().schema().identifier().value);
			}
			info.setTableName(tree.insertStatement().name().identifier().value);
		}
		else if (tree.deleteStatement() != null) {
			if (tree.deleteStatement().schema() != null) {
				info.setTableSchema(tree.deleteStatement().schema().identifier().value);
			}
			info.setTableName(tree.deleteStatement().name().identifier().value);
		}
		else if (tree.updateStatement() != null) {
			if (tree.updateStatement().schema() != null) {
				info.setTableSchema(tree.updateStatement().schema().identifier().value);
			}
			info.setTableName(tree.updateStatement().name().identifier().value);
		}
		
		return info;
	}
	
	
	/**
	 * Syntax errors and ambiguities are recorded as a syntax error with SQLSTATE 42601; a
	 * full-context prediction alone is no error, since ANTLR uses it for valid input too.
	 */
	class ErrorHandler implements ANTLRErrorListener {
		@Override
		public void syntaxError(final Recognizer<?, ?> recognizer, final Object offendingSymbol, final int line,
				final int charPositionInLine, final String msg, final RecognitionException e) {
			// SQLSTATE 42601 with vendor code -104; the message carries the parser's text plus
			// line and column.
			parserError = new SQLException("Invalid syntax: " + msg + " at line " + line + " position " + charPositionInLine, "42601", -104);
		}

		
		@Override
		public void reportAmbiguity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, boolean exact,
				BitSet ambigAlts, ATNConfigSet configs) {
			// An ambiguity is treated like a syntax error, but it has no position information.
			parserError = new SQLException("Invalid syntax: reportAmbiguity()", "42601", -104);			
		}

		@Override
		public void reportAttemptingFullContext(Parser recognizer, DFA dfa, int startIndex, int stopIndex,
				BitSet conflictingAlts, ATNConfigSet configs) {
			// the prediction falls back to full context; the input is still parsed
		}


		@Override
		public void reportContextSensitivity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, int prediction,
				ATNConfigSet configs) {
			// the full-context prediction found a single alternative
		}

	}
}
