/*
 * Turns a fixed-layout byte record into one value per data accessor, after an optional WHEN
 * filter. The constructor builds the accessors, the filter and, for each column with an existence
 * expression, a Boolean evaluator, and notes which columns those expressions reference. split
 * reads the filter's fields first and returns null when the filter rejects the record. Otherwise
 * it walks the accessors in order, skips columns whose existence expression is false, shifts later
 * fields by a running correction offset, and feeds each referenced column's value into all
 * existence evaluators. The evaluators and the filter's scratch array are reused for every record.
 */
package de.welmevan.jdbcserver.splitter;

import de.welmevan.jdbcserver.accessor.AccessorFactory;
import de.welmevan.jdbcserver.accessor.DataAccessor;
import de.welmevan.jdbcserver.evaluation.ExpressionEvaluator;
import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.ParserUtils;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

public class SimpleRecordSplitter implements RecordSplitter {
    private final DataAccessor[] dataAccessors;
    private final SimpleSplitterFilter filter;

    /**
     * Holds the filter's input values in the order of filter.getFieldIndexes(); it is allocated
     * once and overwritten on each call to split.
     */
    private final Object[] tempDataForFilter;

    private final ExpressionEvaluator<Boolean>[] evaluators;
    /**
     * Indexed by column; holds the column name where some existence expression references that
     * column, else null, so split knows which values to pass on.
     */
    private final String[] occurrenceFields;

    public SimpleRecordSplitter(TablespaceLayout layout, TableDefinition tableDefinition) throws SQLException, IOException {
         this.dataAccessors = AccessorFactory.create(layout, tableDefinition);

         // A blank or whitespace-only WHEN condition counts as none, so no filter is built and
         // every record goes on to be split.
         if (tableDefinition.getWhenCondition() != null && !tableDefinition.getWhenCondition().trim().isEmpty()) {
             this.filter = new SimpleSplitterFilter(layout, tableDefinition);
             this.tempDataForFilter = new Object[filter.getFieldIndexes().length];
         } else {
             this.filter = null;
             this.tempDataForFilter = null;
         }

        int columnCount = tableDefinition.getColumns().size();
        this.evaluators = new ExpressionEvaluator[columnCount];
        this.occurrenceFields = new String[columnCount];

        ParserUtils util = new ParserUtils();
        for (int i = 0; i < columnCount; i++) {
            ColumnDefinition columnDefinition = tableDefinition.getColumns().get(i);

            if (columnDefinition.getExistenceExpression() != null) {
                SQLParserParser.DisjunctionContext tree = util.parseDisjuncation(columnDefinition.getExistenceExpression());
                Set<String> referencedColumns = ParserUtils.getReferencedColumns(tree);

                evaluators[i] = new ExpressionEvaluator<>(tableDefinition, null, tree);

                for (String column : referencedColumns) {
                    int indexOfColumn = tableDefinition.indexOfColumn(column);
                    // A referenced name that is not in the table fails construction here rather
                    // than during split.
                    if (indexOfColumn == -1)
                        throw new RuntimeException("The column " + column + " is not part of the table. "); //Fixme: better Exception type

                    occurrenceFields[indexOfColumn] = column;
                }
            }
        }

    }

    public DataAccessor[] getDataAccessors() {
        return dataAccessors;
    }

    @Override
    public Object[] split(long recordNo, byte[] record) throws SQLException {
        if (filter != null) {
            for (int i = 0; i < filter.getFieldIndexes().length; i++) {
                // The filter reads each field with get(record) at its declared position, without
                // the correction offset applied below.
                tempDataForFilter[i] = dataAccessors[filter.getFieldIndexes()[i]].get(record);
            }

            if (!filter.evaluate(tempDataForFilter)) {
                return null;
            }
        }

        // Running byte shift for later fields: it goes negative by the full length of each absent
        // field and by the unused part of each field read shorter than declared.
        int correctionOffset = 0;
        int readBytes = 0;
        Object[] output = new Object[dataAccessors.length];
        for (int i = 0; i < dataAccessors.length; i++) {
            // Once a field would start at or past the record's end, the loop stops, and this and
            // all later entries of output stay null.
            if (dataAccessors[i].getPosition() + correctionOffset >= record.length) {
                break;
            }

            //evaluate only if we actually need to
            boolean fieldPresent = true;
            if (evaluators[i] != null) {
                Boolean evaluateResult = evaluators[i].evaluate();
                // A null result counts as present. When the result is false, output[i] stays null
                // and the declared length is subtracted, e.g. an absent 8-byte field makes a
                // following field at position 20 be read from byte 12.
                fieldPresent = evaluateResult == null ? true : evaluateResult;

                if (!fieldPresent) {
                    correctionOffset -= dataAccessors[i].getField().getLength();
                }
            }

            if(fieldPresent){
                try {
                    if (record.length <= dataAccessors[i].getPosition() + correctionOffset) {
                        output[i] = null;
                    } else {
                        output[i] = dataAccessors[i].get(record, correctionOffset);
                    }

                    if (dataAccessors[i].getLastLength() != -1) {
                        // A last length of -1 leaves the offset alone; otherwise the unread rest
                        // is taken off, e.g. declared length 10 and last length 6 move the
                        // following fields 4 more bytes to the left.
                        correctionOffset -= dataAccessors[i].getField().getLength() - dataAccessors[i].getLastLength();
                    }

                    readBytes = dataAccessors[i].getPosition() + dataAccessors[i].getField().getLength() + correctionOffset;
                }
                catch (Exception e) {
                    // The hex dump covers the field's declared length from its shifted start; if
                    // building this message throws a RuntimeException, that exception is logged
                    // and propagates instead of the SQLException.
                    try {


                        // The hex dump shows the field's bytes at its shifted position.
                        String data = Hex.encodeHexString(Arrays.copyOfRange(record, dataAccessors[i].getPosition() + correctionOffset, dataAccessors[i].getPosition() + correctionOffset + dataAccessors[i].getField().getLength()));

                        String type = dataAccessors[i].getClass().getName() + " for " + dataAccessors[i].getField().getType();

                        String allDataAccessorsTillThis = "";
                        for (int j = 0; j < i; j++) {
                            allDataAccessorsTillThis += dataAccessors[j].getField().getFieldPath().toString() + "(" + dataAccessors[j].getField().getLength() + "), ";
                        }
                        String msg = String.format("Failed to process record %d at position: %d correctionOffset: %d field: %s index: %d: Data: %s Type: %s\nAll data accesors till this field: %s", recordNo, dataAccessors[i].getPosition(), correctionOffset, dataAccessors[i].getField().getFieldPath().toString(), i, data, type, allDataAccessorsTillThis);
                        Logger.getLogger(SimpleRecordSplitter.class.getName()).log(Level.SEVERE, msg);

                        throw new SQLException(msg, e);
                    }
                    catch (RuntimeException rex) {
                        Logger.getLogger(SimpleRecordSplitter.class.getName()).log(Level.SEVERE, "Error building message:", rex);
                        throw rex;
                    }
                }
            }

            //Pass the value of a referenced column on to all existence evaluators
            if (occurrenceFields[i] != null) {
                // This runs after column i is read, so within one record an existence evaluator
                // only receives values from columns at lower indexes than the column it decides.
                // Strings lose trailing spaces, as in SimpleSplitterFilter.
                for (ExpressionEvaluator evaluator : evaluators) {
                    if (evaluator != null) {
                        // without the end spaces of a string, as the WHERE filter does
                        evaluator.setValue(occurrenceFields[i], (Comparable) (output[i] instanceof String ? StringUtils.stripEnd((String) output[i], " ") : output[i]));
                    }
                }
            }

        }

        return output;
    }


}
