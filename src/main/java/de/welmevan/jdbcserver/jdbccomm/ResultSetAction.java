/*
 * Names the result-set actions: next, previous and close.
 */
package de.welmevan.jdbcserver.jdbccomm;

public enum ResultSetAction {

    NEXT,
    PREVIOUS,
    CLOSE;

}
