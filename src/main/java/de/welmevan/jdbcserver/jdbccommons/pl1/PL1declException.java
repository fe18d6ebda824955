/*
 * Checked exception, with a message and optional cause, thrown when PL1 parsing fails.
 */
package de.welmevan.jdbcserver.jdbccommons.pl1;

public class PL1declException extends Exception {

  public PL1declException(String msg) {
    super(msg);
  }

  public PL1declException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
