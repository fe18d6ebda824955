/*
 * Names the two record formats, raw and objects.
 */
package de.welmevan.jdbcserver.jdbccomm;

public enum RecordFormat {

    RAW,
    OBJECTS;

}
