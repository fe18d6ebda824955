/*
 * Names the statement actions: update parameter, execute and close.
 */
package de.welmevan.jdbcserver.jdbccomm;

public enum StatementAction {

    UPDATE_PARAMETER,
    EXECUTE,
    CLOSE;

}
