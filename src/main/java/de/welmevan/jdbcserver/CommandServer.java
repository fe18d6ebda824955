package de.welmevan.jdbcserver;

import com.ibm.jzos.MvsConsole;

import de.welmevan.jdbcserver.jdbccomm.util.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Listener which accepts client connections and runs one CommandServerInstance per socket on its
 * own thread.
 *
 * With a certificate and a private key set, the listener is a TLS server socket. The certificate
 * is PEM text with one or more "CERTIFICATE" blocks (server certificate first, then its chain).
 * The key is an unencrypted PKCS#8 PEM block ("-----BEGIN PRIVATE KEY-----") holding an RSA, EC,
 * DSA or EdDSA key; other key formats (PKCS#1 "RSA PRIVATE KEY", SEC1 "EC PRIVATE KEY", encrypted
 * keys) are refused and can be converted with "openssl pkcs8 -topk8 -nocrypt".
 */
public class CommandServer implements Runnable
{
  private static final Pattern PEM_BLOCK = Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);
  private static final String[] KEY_ALGORITHMS =
  {
    "RSA", "EC", "DSA", "EdDSA", "RSASSA-PSS"
  };

  /** Accept errors in a row after which the listener shuts down; a negative value never does. */
  private static int maxListenErrors = 10;
  /** Seconds to wait after an accept error before accepting again. */
  private static int listenDelay = 5;
  private static boolean printWtoMessages = false;
  private static String certificate = null;
  private static String privateKey = null;

  private final int port;
  private volatile boolean shutdownRequested = false;
  private volatile ServerSocket serverSocket = null;
  private volatile Thread listenerThread = null;

  public CommandServer(int port)
  {
    this.port = port;
  }

  public static void setMaxListenErrors(int maxListenErrors)
  {
    CommandServer.maxListenErrors = maxListenErrors;
  }

  public static void setListenDelay(int listenDelay)
  {
    CommandServer.listenDelay = listenDelay;
  }

  public static void setPrintWtoMessages(boolean printWtoMessages)
  {
    CommandServer.printWtoMessages = printWtoMessages;
  }

  public static void setCertificate(String certificate)
  {
    CommandServer.certificate = certificate;
  }

  public static void setPrivateKey(String privateKey)
  {
    CommandServer.privateKey = privateKey;
  }

  /**
   * True when both a certificate and a private key are set, so the listener uses TLS.
   */
  public static boolean getSecured()
  {
    return certificate != null && privateKey != null;
  }

  /**
   * Stops the listener: run() returns once the server socket is closed.
   */
  public void requestShutdown()
  {
    shutdownRequested = true;

    ServerSocket ss = serverSocket;
    if (ss != null)
    {
      try
      {
        ss.close();
      }
      catch (IOException e)
      {
        // Intentionally blank
      }
    }

    // Wakes the listener if it waits after an accept error.
    Thread t = listenerThread;
    if (t != null)
    {
      t.interrupt();
    }
  }

  @Override
  public void run()
  {
    listenerThread = Thread.currentThread();

    try
    {
      serverSocket = getSecured() ? createSecuredServerSocket() : new ServerSocket(port);
    }
    catch (IOException | GeneralSecurityException | RuntimeException ex)
    {
      Logger.getLogger(CommandServer.class.getName()).log(Level.SEVERE, "Unable to listen on port " + port + ": " + ex.getMessage(), ex);
      // Exit code 8 like the other start-up failures. Not from this thread: the shutdown hook
      // joins it.
      new Thread(() -> System.exit(8)).start();
      return;
    }

    message(String.format("Server listening on port %d (secured=%s)", port, getSecured()));

    int errors = 0;
    int sessionNumber = 0;
    while (!shutdownRequested)
    {
      try
      {
        Socket socket = serverSocket.accept();
        errors = 0;

        Logger.getLogger(CommandServer.class.getName()).log(Level.FINE, "Connection from {0}", socket.getRemoteSocketAddress());
        Thread session = new Thread(new CommandServerInstance(socket));
        session.setName("session-" + (++sessionNumber));
        session.start();
      }
      catch (IOException ex)
      {
        if (shutdownRequested)
        {
          break;
        }

        errors++;
        Logger.getLogger(CommandServer.class.getName()).log(Level.SEVERE, "Error accepting connection (" + errors + "): " + ex.getMessage(), ex);

        if (maxListenErrors >= 0 && errors >= maxListenErrors)
        {
          Logger.getLogger(CommandServer.class.getName()).log(Level.SEVERE, "Too many errors accepting connections, shutting down");
          break;
        }

        try
        {
          Thread.sleep(listenDelay * 1000L);
        }
        catch (InterruptedException e)
        {
          // requestShutdown ends the loop
        }
      }
    }

    try
    {
      serverSocket.close();
    }
    catch (IOException e)
    {
      // Intentionally blank
    }

    message(String.format("Server on port %d stopped", port));
  }

  private ServerSocket createSecuredServerSocket() throws IOException, GeneralSecurityException
  {
    List<Certificate> chain = new ArrayList<>();
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    for (byte[] der : pemBlocks(certificate, "CERTIFICATE"))
    {
      chain.add(cf.generateCertificate(new ByteArrayInputStream(der)));
    }
    if (chain.isEmpty())
    {
      throw new GeneralSecurityException("No PEM CERTIFICATE block in the certificate");
    }

    List<byte[]> keys = pemBlocks(privateKey, "PRIVATE KEY");
    if (keys.isEmpty())
    {
      throw new GeneralSecurityException("No unencrypted PKCS#8 PEM block (BEGIN PRIVATE KEY) in the private key");
    }
    PrivateKey key = null;
    for (int i = 0; i < KEY_ALGORITHMS.length && key == null; i++)
    {
      try
      {
        key = KeyFactory.getInstance(KEY_ALGORITHMS[i]).generatePrivate(new PKCS8EncodedKeySpec(keys.get(0)));
      }
      catch (GeneralSecurityException e)
      {
        // Try the next algorithm
      }
    }
    if (key == null)
    {
      throw new GeneralSecurityException("Unsupported PKCS#8 private key");
    }

    // The key store lives in memory only; its password protects nothing outside this method.
    char[] password = new char[0];
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(null, null);
    keyStore.setKeyEntry("server", key, password, chain.toArray(new Certificate[0]));

    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), null, null);

    return context.getServerSocketFactory().createServerSocket(port);
  }

  /**
   * Decodes all PEM blocks of the given type. Line breaks inside the Base64 text are optional, so
   * PEM text passed on one line (-c/-k) is accepted too.
   */
  private static List<byte[]> pemBlocks(String pem, String type)
  {
    List<byte[]> blocks = new ArrayList<>();
    Matcher m = PEM_BLOCK.matcher(pem);
    while (m.find())
    {
      if (m.group(1).equals(type))
      {
        blocks.add(Base64.getMimeDecoder().decode(m.group(2)));
      }
    }
    return blocks;
  }

  /**
   * Start and end messages are always logged; with -o on z/OS they also go to the operator
   * console.
   */
  private static void message(String text)
  {
    Logger.getLogger(CommandServer.class.getName()).log(Level.INFO, text);

    if (printWtoMessages && CommonUtils.isZos())
    {
      MvsConsole.wto(text);
    }
  }
}
