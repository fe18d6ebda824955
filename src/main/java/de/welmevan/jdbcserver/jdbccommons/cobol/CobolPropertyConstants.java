package de.welmevan.jdbcserver.jdbccommons.cobol;

/**
 * Property keys for recording copybook type, position and length on items.
 */
public class CobolPropertyConstants {

    /**
     * Name of the data type in the copy book
     */
    public static final String PROP_DATA_TYPE =  "copybook-data-type";
    /**
     * Position in the copy book data structure
     */
    public static final String PROP_POSITION =  "copybook-position";
    /**
     * Length in the copy book data structure
     */
    public static final String PROP_LENGTH =  "copybook-length";
}
