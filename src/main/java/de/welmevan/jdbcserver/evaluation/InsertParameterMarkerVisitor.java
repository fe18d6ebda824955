package de.welmevan.jdbcserver.evaluation;

import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;

/**
 * Visits the value expressions of an INSERT statement, assigning parameter markers to the table's columns in order
 */
public class InsertParameterMarkerVisitor extends AbstractParameterMarkerVisitor {

    /**
     * Position of the next table column to match with a marker. Markers map to columns purely by
     * their order in the VALUES list.
     */
    private int currentColumnIndex = 0;

    public InsertParameterMarkerVisitor(TableDefinition tableDefinition) {
        super(tableDefinition);
    }

    @Override
    public Object visitSum(SQLParserParser.SumContext ctx) {
        if (isParameterMarker(ctx)) {
            // The nth marker gets the metadata of the nth column in the table's column list.
            addParameterMetaData((ColumnDefinition) tableDefinition.getColumns().get(currentColumnIndex));
            currentColumnIndex++;
        }
        return super.visitSum(ctx);
    }

}
