/*
 * Produces the SQL text for the conditions of a disjunction that the sort filter cannot express,
 * or null when the filter covers everything. Each decision asks the shared SortStatementVisitor
 * for its flags. The kept parts are copied from the original source through token offsets, so
 * their spelling and spacing are preserved.
 */
package de.welmevan.jdbcserver.sort;

import de.welmevan.jdbcserver.jdbccomm.util.Pair;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserBaseVisitor;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.Interval;

public class TreeOptimizer extends SQLParserBaseVisitor<String> {
	private final SortStatementVisitor filter;
	
	public TreeOptimizer(SortStatementVisitor filterVisitor) {
		filter = filterVisitor;
	}

	@Override
	public String visitDisjunction(SQLParserParser.DisjunctionContext ctx) {
		// Without OR, a fully expressible conjunction leaves no remainder, and a partly
		// expressible one is stripped of its expressible conditions.
		if (ctx.disjunction() == null) {
			Pair<Boolean, String> rc = filter.visitConjunction(ctx.conjunction());
			if (rc.first()) {
				return null;
			} else if (rc.second() != null) {
				return visitConjunction(ctx.conjunction());
			} else {
				String conjunction = visitConjunction(ctx.conjunction());
				if (conjunction == null) {
					conjunction = getOriginalText(ctx.conjunction());
				}
				if (null != ctx.disjunction()) {
					String disjunction = visitDisjunction(ctx.disjunction());
					if (disjunction == null) {
						disjunction = getOriginalText(ctx.disjunction());
					}
					return String.format("%s OR %s", conjunction, disjunction);
				} else {
					return conjunction;
				}
			}
		} else {
			// With OR present, the whole text stays unless the filter expresses every branch.
			Pair<Boolean, String> result = filter.visitDisjunction(ctx);
			if (result.first()) {
				return null;
			} else {
				return getOriginalText(ctx);
			}
		}
	}

	private String getOriginalText(ParserRuleContext ctx) {
		// Copies the characters from the first token's start to the last token's stop, including
		// any whitespace or comments between them.
		int startIndex = ctx.start.getStartIndex();
		int stopIndex = ctx.stop.getStopIndex();
		Interval interval = new Interval(startIndex, stopIndex);
		CharStream inputStream = ctx.getStart().getInputStream();
		return inputStream.getText(interval);
	}

	@Override
	public String visitConjunction(SQLParserParser.ConjunctionContext ctx) {
		if (ctx.conjunction() != null) {
			// For "A=1 AND B+1=2 AND C=3", A and C are expressible, so the recursion returns only
			// "B+1=2".
			Pair<Boolean, String> filterConjunction = filter.visitConjunction(ctx.conjunction());
			Pair<Boolean, String> filterBool = filter.visitBool(ctx.bool());
			if (filterBool.first() && filterConjunction.first()) {
				return null;
			} else if (filterBool.first()) {
				return visitConjunction(ctx.conjunction());
			} else if (filterConjunction.first()) {
				return getOriginalText(ctx.bool());
			} else {
				// Keeping already filtered conditions in an AND does not change which rows match,
				// so the full texts are used.
				return String.format("%s AND %s", getOriginalText(ctx.bool()), getOriginalText(ctx.conjunction()));
			}
		} else {
			Pair<Boolean, String> bool = filter.visitBool(ctx.bool());
			return bool.first() ? null : getOriginalText(ctx.bool());
		}
	}
}
