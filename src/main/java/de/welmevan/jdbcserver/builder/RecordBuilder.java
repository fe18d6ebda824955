/*
 * Encodes one row of column values into a byte buffer and returns the number of bytes written.
 */
package de.welmevan.jdbcserver.builder;

import java.sql.SQLException;

public interface RecordBuilder
{
    void setFullRecordMaterialization(boolean value);

    int build(byte[] buffer, Object[] dataArray) throws SQLException;

}
