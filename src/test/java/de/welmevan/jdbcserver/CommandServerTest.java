package de.welmevan.jdbcserver;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welmevan.jdbcserver.jdbccomm.RemoteSession;

import org.junit.jupiter.api.Test;

class CommandServerTest
{
  @Test
  void loginThroughASocketNeedsTheSuperUserPasswordAndShutdownEndsTheListener() throws Exception
  {
    LocalServer server = new LocalServer();
    try
    {
      try (RemoteSession session = server.connect(LocalServer.PASSWORD))
      {
        assertTrue(session.getDatabaseProductName().contains("Server on"));
      }

      Exception refused = assertThrows(Exception.class, () -> server.connect("wrong"));
      assertTrue(refused.getMessage().contains("User/Password invalid"), refused.getMessage());
    }
    finally
    {
      server.close();
    }
    assertFalse(server.isListening());
  }
}
