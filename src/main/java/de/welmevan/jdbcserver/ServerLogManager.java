package de.welmevan.jdbcserver;

import java.util.logging.LogManager;

/**
 * Log manager of the server process. The JDK's log manager resets (removes) all handlers in its
 * own shutdown hook, which runs at the same time as the server's hook, so the messages logged
 * while shutting down ("Shutdown complete") were lost. This one keeps its handlers; the console
 * handler flushes every record, so nothing is left unwritten at exit.
 */
public class ServerLogManager extends LogManager
{
  @Override
  public void reset()
  {
    // Intentionally empty: handlers stay in place until the JVM ends
  }
}
