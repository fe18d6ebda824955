/*
 * Records parameter metadata for SELECT equations: when one operand is a parameter marker, the
 * column referenced by the other operand describes that marker, and the comparison is then visited
 * as usual by the parent visitor.
 */
package de.welmevan.jdbcserver.evaluation;

import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;

/**
 * Visits the WHERE clause from a SELECT statement.
 *
 */
public class SelectParameterMarkerVisitor extends AbstractParameterMarkerVisitor {

    public SelectParameterMarkerVisitor(TableDefinition tableDefinition) {
        super(tableDefinition);
    }

    @Override
    public Object visitEquation(SQLParserParser.EquationContext ctx) {
        ColumnDefinition columnDefinition = null;
        boolean isParameterMarker = false;
        if (isParameterMarker(ctx.sum(0))) {
            isParameterMarker = true;
            // The left operand is checked first, so when both sides are markers, the right side's
            // column reference is looked up.
            columnDefinition = getColumnReference(ctx.sum(1));
        } else if (isParameterMarker(ctx.sum(1))) {
            isParameterMarker = true;
            columnDefinition = getColumnReference(ctx.sum(0));
        }
        
        if(isParameterMarker) {
            // A marker whose other operand yields no column reference cannot be typed and fails
            // with -418.
            if(columnDefinition == null) {
                throw new RuntimeException("-418 Use of parameter marker not valid");
            }
            addParameterMetaData(columnDefinition);
        }
        
        return super.visitEquation(ctx);
    }

}
