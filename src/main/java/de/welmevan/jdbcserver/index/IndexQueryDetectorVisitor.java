package de.welmevan.jdbcserver.index;

import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserBaseVisitor;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;

import java.util.TreeSet;

/**
 * Checks if index access can be done. In particular this means, that the search
 * condition must contain equals predicates on key columns, that are linked to
 * the begin of the index by conjunctions, on every conjunction in the
 * disjunction - parse tree.
 */
class IndexQueryDetectorVisitor extends SQLParserBaseVisitor<Boolean> {

    /**
     * Definition of the queried table.
     */
    private final TableDefinition tableDefinition;

    /**
     * Contains the indexes of the key sequence, for which keys appear in the
     * current conjunction - parse tree.
     */
    private final TreeSet<Integer> currentKeyIndexes = new TreeSet<Integer>();

    /**
     * Default constructor.
     *
     * @param tabeDefinition Column definition of the table, which is queried.
     */
    public IndexQueryDetectorVisitor(TableDefinition tabeDefinition) {
	this.tableDefinition = tabeDefinition;
    }

    /**
     * Checks if the search condition of a statement can be handled via index
     * access. This is possible iff each conjunction of the disjunction only
     * contains equals predicates on key columns, which cover the key sequence
     * from its beginning without gaps.
     */
    @Override
    public Boolean visitDisjunction(SQLParserParser.DisjunctionContext ctx) {
	if (ctx != null) {
	    // Key indexes are collected per conjunction, so the set is reset for every disjunction
	    // level.
	    this.currentKeyIndexes.clear();

	    // Visit the current scope
	    Boolean result = super.visit(ctx.conjunction());
	    if (result != null) {
		// Visit the next sub-conjunctions, iff the result is not null
		// and the first visit is true.
		if (result) {
		    // Check, if the current key contains only successive
		    // indexes of the key-sequence, beginning with 1
		    if (this.currentKeyIndexes.isEmpty()) {
			// A conjunction without any key column cannot select an index range.
			return false;
		    }
		    // Key sequences start at 1 in a set, so the largest equals the size only without gaps.
		    // Example: {1,2,3} passes, {1,3} fails with last 3 and size 2. The comparison unboxes
		    // only because size() is an int.
		    if (this.currentKeyIndexes.last() != this.currentKeyIndexes
			    .size()) {
			return false;
		    }

		    if (ctx.disjunction() != null) {
			// With a trailing sub-disjunction, the current conjunction passed the gap check
			// above and the result of the remaining branches is returned.
			return super.visit(ctx.disjunction());
		    }

		    return true;
		}
	    }
	    return false;
	}
	return false;
    }

    /**
     * Returns false for a negated condition, since it cannot select a key range.
     */
    @Override
    public Boolean visitBool(SQLParserParser.BoolContext ctx) {
	if (ctx.NOT() != null) {
	    return false;
	}
	return super.visitBool(ctx);
    }

    /**
     * Returns always true
     */
    @Override
    public Boolean visitColumn(SQLParserParser.ColumnContext ctx) {
	return true;
    }

    /**
     * Returns true, iff the operators equals. Otherwise index access is not
     * possible, since index accesses must be searches for which the key must be
     * equal.
     */
    @Override
    public Boolean visitOperator(SQLParserParser.OperatorContext ctx) {
	// Only equality can yield an exact key, so ranges and inequalities disable index access.
	return null != ctx.OP_EQUALS();
    }

    /**
     * Checks, if the constant can be handled for index access.
     */
    @Override
    public Boolean visitConstant(SQLParserParser.ConstantContext ctx) {
	if (ctx.StringLiteral() != null) {
	    return true;
	} else if (ctx.number() != null) {
	    return true;
	}
	// Binary, hex and null literals are not supported.
	return false;
    }

    /**
     * Always returns true, since the parameter value will be retrieved from the
     * statement at execution time.
     * 
     * @param ctx
     *            Call to the parameter marker.
     * @return Always true.
     */
    @Override
    public Boolean visitParameterMarker(SQLParserParser.ParameterMarkerContext ctx) {
	return true;
    }

    /**
     * See
     * {@link #visitDisjunction(de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser.DisjunctionContext)}
     * .
     */
    @Override
    public Boolean visitEquation(SQLParserParser.EquationContext ctx) {
	if (ctx.operator() != null) {
	    SQLParserParser.SumContext columnCtx = null;
	    SQLParserParser.SumContext constantCtx = null;
	    if (isColumn(ctx.sum(0))) {
		columnCtx = ctx.sum(0);
	    } else if (isColumn(ctx.sum(1))) {
		columnCtx = ctx.sum(1);
	    }
	    if (isConstant(ctx.sum(0))) {
		constantCtx = ctx.sum(0);
	    } else if (isConstant(ctx.sum(1))) {
		constantCtx = ctx.sum(1);
	    }
	    if (columnCtx == null || constantCtx == null) {
		return false;
	    }

	    // Visit the (sub-)parts to obtain a positive answer of each part.
	    Boolean columnValue = this.visitSum(columnCtx);
	    Boolean constantValue = this.visitSum(constantCtx);
	    Boolean op = this.visitOperator(ctx.operator());
	    // Unboxing these results throws NullPointerException if a sub-visit returns null.
	    if (columnValue && constantValue && op) {
		// Detects, if the table contains the column. Returns null, iff
		// not.
		String columnName = columnCtx.product().atom().column()
			.identifier().value;
		ColumnDefinition columnDefinition = this.tableDefinition
			.getColumnDefinition(columnName);

		// If the column is part of this table.
		if (columnDefinition != null) {

		    // Only if the column is contained in the index definition
		    if (columnDefinition.getKeySequence() != -1) {
			// The column is a part of the index.
			this.currentKeyIndexes.add(columnDefinition
				.getKeySequence());

			// A literal constant already passed the checks in isConstant, so no further validation
			// is done here.
			if (constantCtx.product().atom().constant() != null) {
			    return true;
			} else if (constantCtx.product().atom()
				.parameterMarker() != null) {
			    // Always true, since we do not know the parameters
			    // value at this point.
			    return true;
			}

			// Constant is not available.
			return false;
		    }

		    // The column is not an index column.
		    return false;
		} else {
		    // The column is not valid.
		    return false;
		}
	    }

	    // At least one sub-part of the equation tree returned a false.
	    return false;
	}
	// Operator is not given explicitly.
	return false;
    }

    /**
     * Check if the given node contains a column.
     *
     * @param ctx Node of the parse tree
     * @return True if the given node contains a column.
     */
    private boolean isColumn(SQLParserParser.SumContext ctx) {
	return (ctx != null) && (ctx.product() != null)
		&& (ctx.product().atom() != null)
		&& (ctx.product().atom().column() != null);
    }

    /**
     * Check if the given node contains a constant value.
     *
     * @param ctx Node of the parse tree
     * @return True if the given node contains a constant value.
     */
    private boolean isConstant(SQLParserParser.SumContext ctx) {
	if (ctx != null && ctx.product() != null && ctx.product().atom() != null) {
	    SQLParserParser.AtomContext atom = ctx.product().atom();
	    if (atom.constant() != null) {
		SQLParserParser.ConstantContext constant = atom.constant();
		return (constant.StringLiteral() != null) || (constant.number() != null);
	    } else {
		// Any atom that is not a constant counts as a constant only if it is a parameter marker.
		return atom.parameterMarker() != null;
	    }
	}
	return false;
    }
}
