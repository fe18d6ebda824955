package de.welmevan.jdbcserver.evaluation;

import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;
import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Visits the value expressions of an INSERT statement, assigning parameter markers to the columns their values go into
 */
public class InsertParameterMarkerVisitor extends AbstractParameterMarkerVisitor {

    public InsertParameterMarkerVisitor(TableDefinition tableDefinition) {
        super(tableDefinition);
    }

    @Override
    public Object visitSum(SQLParserParser.SumContext ctx) {
        if (isParameterMarker(ctx)) {
            // The marker gets the metadata of the listed column at its value's position, or of the
            // table's column at that position when no column list is given.
            ParserRuleContext value = ctx;
            while (!(value.getParent() instanceof SQLParserParser.InsertStatementContext)) {
                value = value.getParent();
            }
            SQLParserParser.InsertStatementContext insert = (SQLParserParser.InsertStatementContext) value.getParent();
            int position = insert.sum().indexOf(value);
            addParameterMetaData(insert.identifier().isEmpty()
                    ? tableDefinition.getColumns().get(position)
                    : getColumnReference(insert.identifier(position).value));
        }
        return super.visitSum(ctx);
    }

}
