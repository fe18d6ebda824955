/*
 * Property keys under which CobolParser stores the sign characters of external float fields.
 */
package de.welmevan.jdbcserver.jdbccommons.cobol;

public class CobolConstants {

    public static final String MANTISSA_SIGN =  "mantissa-sign";
    public static final String EXPONENT_SIGN =  "exponent-sign";
}
