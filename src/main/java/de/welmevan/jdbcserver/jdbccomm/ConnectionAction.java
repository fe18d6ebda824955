/*
 * Names the three connection actions: open, close and prepare.
 */
package de.welmevan.jdbcserver.jdbccomm;

public enum ConnectionAction {

    OPEN,
    CLOSE,
    PREPARE;

}
