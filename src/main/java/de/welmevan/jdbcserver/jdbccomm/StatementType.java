/*
 * Lists the statement types; SELECT is the only member.
 */
package de.welmevan.jdbcserver.jdbccomm;

public enum StatementType {

    SELECT;

}
