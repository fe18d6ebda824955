/*
 * SQL column type names, given as plain constants with no data.
 */
package de.welmevan.jdbcserver.jdbccommons;

public enum SQLTypes {

    CHAR,
    VARCHAR,
    INTEGER,
    SMALLINT,
    BIGINT,
    FLOAT,
    DOUBLE,
    BINARY,
    DECIMAL,
    DATE,
    TIME,
    TIMESTAMP,
    BOOLEAN;
}
