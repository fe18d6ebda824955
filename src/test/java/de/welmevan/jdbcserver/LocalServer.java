package de.welmevan.jdbcserver;

import de.welmevan.jdbcserver.jdbccomm.RemoteSession;
import de.welmevan.jdbcserver.jdbccommons.struct.PermissionManager;

import java.net.ConnectException;
import java.net.ServerSocket;

/**
 * A CommandServer on a free localhost port of the test JVM, with super user password "secret".
 */
public final class LocalServer implements AutoCloseable
{
  public static final String PASSWORD = "secret";

  private final CommandServer server;
  private final Thread thread;
  public final int port;

  public LocalServer() throws Exception
  {
    // Port 0 yields a free port number; the socket is closed so CommandServer can bind it.
    try (ServerSocket s = new ServerSocket(0))
    {
      port = s.getLocalPort();
    }
    // The password is set on the JVM-wide default PermissionManager and is reset to "default" in
    // close.
    PermissionManager.getDefault().setSuperUserPassword(PASSWORD);
    server = new CommandServer(port);
    thread = new Thread(server);
    thread.start();
  }

  /** Logs in as the super user, waiting up to 10 s for the listener. */
  public RemoteSession connect(String password) throws Exception
  {
    // There are up to 101 attempts with 100 ms pauses, about 10 s. Only ConnectException is
    // retried; a refused login fails at once.
    for (int i = 0;; i++)
    {
      try
      {
        return RemoteSession.connect("localhost", port, PermissionManager.getDefault().getSuperUser(), password, false);
      }
      catch (ConnectException e)
      {
        if (i == 100)
        {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  boolean isListening()
  {
    return thread.isAlive();
  }

  @Override
  public void close() throws InterruptedException
  {
    server.requestShutdown();
    // Waits at most 10 s for the server thread, without checking that it ended.
    thread.join(10000);
    PermissionManager.getDefault().setSuperUserPassword("default");
  }
}
