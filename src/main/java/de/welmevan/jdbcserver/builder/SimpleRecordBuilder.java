/*
 * Writes row values into a fixed-layout binary record, using one accessor per column resolved from
 * the layout, with each column's field giving its byte length. A value that an accessor writes
 * shorter than its field shortens the record, and so does a null column when materialization is
 * off. In both cases later fields move up by the correction that build keeps track of.
 */
package de.welmevan.jdbcserver.builder;

import de.welmevan.jdbcserver.accessor.AccessorFactory;
import de.welmevan.jdbcserver.accessor.DataAccessor;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;

import java.sql.SQLException;

public class SimpleRecordBuilder implements RecordBuilder
{

    private final Field[] fields;
    private final DataAccessor[] accessors;
    private boolean materializeRecords = false;

    public SimpleRecordBuilder(TablespaceLayout layout, TableDefinition tableDefinition)
    {
        // Accessors and fields are built in the same column order, so index i in both arrays
        // refers to the same column.
        this.accessors = AccessorFactory.create(layout, tableDefinition);
        this.fields = new Field[this.accessors.length];
        for (int i = 0; i < this.accessors.length; i++)
        {
            this.fields[i] = layout.getField(tableDefinition.getColumns().get(i).getFieldPath());
        }
    }

    @Override
    public void setFullRecordMaterialization(boolean materialize)
    {
        this.materializeRecords = materialize;
    }

    @Override
    public int build(byte[] signedOutputBuffer, Object[] dataArray) throws SQLException
    {
        int length = dataArray.length;

        if (length != this.accessors.length)
            throw new SQLException(
                String.format(
                    "Provided data array contains %d elements, expected %d",
                    length,
                    this.accessors.length));

        int offset = 0;
        int correctionOffset = 0;

        for (int i = 0; i < length; i++)
        {
            int fieldLength = fields[i].getLength();

            if (dataArray[i] != null)
            {
                accessors[i].put(dataArray[i], signedOutputBuffer, correctionOffset);
                // A last length of -1 means the accessor wrote the full field length.
                if (accessors[i].getLastLength() == -1)
                {
                    offset += fieldLength; // No update necessary, accessor didn't mess with offset
                }
                else
                {
                    // Adds the bytes this field came up short to the correction: a 10-byte field
                    // written with 6 bytes moves the following fields 4 bytes back.
                    correctionOffset -= accessors[i].getField().getLength() - accessors[i].getLastLength();
                    offset += accessors[i].getLastLength();
                }
            }
            else if (this.materializeRecords)
            {
                for (int j = 0; j < fieldLength; j++)
                {
                    // With materialization on, a null field keeps its place and is filled with
                    // 0xFF bytes.
                    signedOutputBuffer[offset + j] = -1;
                }
                offset += fieldLength;
            }
            else
            {
                // Without materialization a null field takes no bytes, and the following fields
                // move back by its full length.
                correctionOffset -= fieldLength;
            }
        }

        return offset;
    }
}
