package de.welmevan.jdbcserver.evaluation;

import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;

/**
 * Visits the SET clause of an UPDATE statement.
 *
 */
public class UpdateParameterMarkerVisitor extends AbstractParameterMarkerVisitor {

    private String nextParameterColumnName = null;

    public UpdateParameterMarkerVisitor(TableDefinition tableDefinition) {
        super(tableDefinition);
    }

    @Override
    public Object visitUpdateSpec(SQLParserParser.UpdateSpecContext ctx) {
        // Remembers the assigned column so that a marker found inside this SET item takes that
        // column's metadata.
        nextParameterColumnName = ctx.identifier().value;
        return super.visitUpdateSpec(ctx);
    }

    @Override
    public Object visitParameterMarker(SQLParserParser.ParameterMarkerContext ctx) {
        // Only the first marker after an assignment target is typed. The name is then cleared, so
        // further markers in the same expression get no metadata.
        if (nextParameterColumnName != null) {
            addParameterMetaData(getColumnReference(nextParameterColumnName));
            nextParameterColumnName = null;
        }
        return super.visitParameterMarker(ctx);
    }

    @Override
    public Object visitEquation(SQLParserParser.EquationContext ctx) {
        // In an equation, the column on the right of a marker on the left, else a column on the
        // left, becomes the target for the next marker visited; without such a column there is
        // none, so no earlier SET target is kept.
        ColumnDefinition columnReference = getColumnReference(ctx.sum(isParameterMarker(ctx.sum(0)) ? 1 : 0));
        nextParameterColumnName = columnReference == null ? null : columnReference.getName();

        return super.visitEquation(ctx);
    }

}
