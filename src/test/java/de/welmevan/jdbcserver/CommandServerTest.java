package de.welmevan.jdbcserver;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welmevan.jdbcserver.jdbccomm.RemoteSession;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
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

      // a refused login closes the socket it opened
      Socket[] opened = new Socket[1];
      assertThrows(Exception.class, () -> new RemoteSession("localhost", server.port, "ADMIN", "wrong", false)
      {
        @Override
        public void disconnect()
        {
          opened[0] = getSocket();
          super.disconnect();
        }
      });
      assertTrue(opened[0] != null && opened[0].isClosed());
    }
    finally
    {
      server.close();
    }
    assertFalse(server.isListening());
  }

  @Test
  void anEncryptedLoginNeedsACertificateNamingTheHost() throws Exception
  {
    String pem = IOUtils.toString(getClass().getResourceAsStream("/localhost-tls.pem"), StandardCharsets.UTF_8);
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    trusted.load(null, null);
    trusted.setCertificateEntry("localhost", CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))));
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trusted);
    SSLContext client = SSLContext.getInstance("TLS");
    client.init(null, tmf.getTrustManagers(), null);
    SSLContext previous = SSLContext.getDefault();
    SSLContext.setDefault(client);
    CommandServer.setCertificate(pem);
    CommandServer.setPrivateKey(pem);
    LocalServer server = new LocalServer();
    try
    {
      for (int i = 0;; i++)
      {
        try (RemoteSession session = RemoteSession.connect("localhost", server.port, "ADMIN", LocalServer.PASSWORD, true))
        {
          assertTrue(session.getDatabaseProductName().contains("Server on"));
          break;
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
      // the certificate names localhost, not the address
      assertThrows(SSLHandshakeException.class, () -> RemoteSession.connect("127.0.0.1", server.port, "ADMIN", LocalServer.PASSWORD, true));
    }
    finally
    {
      server.close();
      CommandServer.setCertificate(null);
      CommandServer.setPrivateKey(null);
      SSLContext.setDefault(previous);
    }
  }
}
