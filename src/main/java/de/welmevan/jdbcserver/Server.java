/*
 * Starts the server process. main rewrites KEY=value arguments into option flags, registers a
 * shutdown hook, then calls processParameters, which fills static settings of PermissionManager,
 * CommandServer and the log formatter. Only when parsing succeeds does getInstance run: it applies
 * the log level, logs the runtime environment and initialises the catalog and permission managers.
 * go then starts the CommandServer listener on its own thread. The static cmd links
 * processParameters to go, and the hook reuses commandServer and commandServerThread to stop the
 * listener and wait for it.
 */
package de.welmevan.jdbcserver;

import de.welmevan.jdbcserver.jdbccommons.struct.CatalogManager;
import de.welmevan.jdbcserver.jdbccommons.struct.PermissionManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Java Database Connectivity Server entry point.
 *
 * Server code initiates at this point.
 */
public class Server
{
  public static final int DEFAULT_SERVER_PORT = 5000;
  private static final FastDateFormat TIMESTAMP_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd-HH.mm.ss.SSS");
  /**
   * Read by getInstance when it sets the root logger level, so -l only has effect because
   * processParameters runs before getInstance.
   */
  private static Level defaultLogLevel = Level.INFO;
  private static Server instance = null;
  /**
   * Null until processParameters parses successfully; go reads the port from it.
   */
  private static CommandLine cmd = null;
  private static String buildDate = null;
  /** Listener which accepts client connections. */
  private CommandServer commandServer = null;
  /**
   * Set by go; the shutdown hook joins it so it can wait for the listener to end.
   */
  private Thread commandServerThread = null;

  private Server()
  {
    // Intentionally empty
  }

  public static String getServerBuildDate()
  {
    if (buildDate == null)
    {
      // Assigned before the lookup so the value stays cached even when it fails; without a
      // URLClassLoader, a manifest or a Build-Time attribute, or on IOException, the result is
      // "0".
      buildDate = "0";

      ClassLoader cl = Server.class.getClassLoader();

      if (cl instanceof URLClassLoader)
      {
        URLClassLoader ucl = (URLClassLoader) cl;
        URL url = ucl.findResource("META-INF/MANIFEST.MF");

        if (url != null)
        {
          try (InputStream manifestStream = url.openStream())
          {
            Manifest manifest = new Manifest(manifestStream);
            Attributes attr = manifest.getMainAttributes();
            String buildTime = attr.getValue("Build-Time");

            if (buildTime != null)
            {
              // Keeps characters 0-3, 5-6 and 8-9, so a value starting yyyy-MM-dd becomes
              // yyyyMMdd; a value under ten characters throws StringIndexOutOfBoundsException,
              // which the IOException catch does not handle.
              buildDate = buildTime.substring(0, 4) + buildTime.substring(5, 7) + buildTime.substring(8, 10);
            }
          }
          catch (IOException e)
          {
            // Intentionally blank
          }
        }
      }
    }

    return buildDate;
  }

  public static Server getInstance()
  {
    if (instance == null)
    {
      // Set global log level.
      LogManager.getLogManager().getLogger("").setLevel(defaultLogLevel);

      // Handlers are opened to ALL so only the root logger level decides what is printed, and each
      // gets LogRecordFormatter.
      for (Handler h : LogManager.getLogManager().getLogger("").getHandlers())
      {
        h.setLevel(Level.ALL);
        h.setFormatter(new LogRecordFormatter());
      }

      Logger.getLogger(Server.class.getName()).log(Level.INFO, "Java version: {0} ({1})", new Object[]
      {
        System.getProperty("java.version"), System.getProperty("java.vendor")
      });

      Logger.getLogger(Server.class.getName()).log(Level.INFO, "Operating system: {0} {1} ({2})", new Object[]
      {
        System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch")
      });

      Logger.getLogger(Server.class.getName()).log(Level.INFO, "Server build date: {0}", getServerBuildDate());

      Logger.getLogger(Server.class.getName()).log(Level.INFO, "Server working directory: {0}", System.getProperty("user.dir"));

      Logger.getLogger(Server.class.getName()).log(Level.INFO, "Running under user ID: {0}", System.getProperty("user.name"));

      Logger.getLogger(Server.class.getName()).log(Level.INFO, "Default encoding: {0}", Charset.defaultCharset().displayName());

      // Uses the time zone that the -t option may already have set in processParameters.
      Logger.getLogger(Server.class.getName()).log(Level.INFO, "Time zone for log messages: {0}", LogRecordFormatter.getLogRecordTimeZone().getDisplayName());

      instance = new Server();
      // Runs after instance is assigned, so a getInstance call made during catalog or permission
      // setup returns this object instead of building another.
      instance.postConstructor();
    }

    return instance;
  }

  private static boolean processParameters(String[] args) throws GeneralSecurityException, IOException
  {
    Options options = getOptions();
    CommandLineParser parser = new PosixParser();

    try
    {
      // On a ParseException the message is printed, cmd is set to null and help is shown, so main
      // returns without starting the server.
      cmd = parser.parse(options, args);
    }
    catch (ParseException ex)
    {
      System.out.println(ex.getMessage());
      cmd = null;
    }

    if (cmd == null || cmd.hasOption('h'))
    {
      new HelpFormatter().printHelp("JDBCServer", options);
      return false;
    }
    else
    {
      if (cmd.hasOption('u'))
      {
        PermissionManager.getDefault().setSuperUser(cmd.getOptionValue('u'));
      }

      if (cmd.hasOption('w'))
      {
        PermissionManager.getDefault().setSuperUserPassword(cmd.getOptionValue('w'));
      }

      if (cmd.hasOption('l'))
      {
        // Level.parse accepts names such as INFO or numbers; main turns LOGLEVEL=verbose into
        // "500", which parses to FINE, and an unknown value throws IllegalArgumentException out of
        // main.
        defaultLogLevel = Level.parse(cmd.getOptionValue('l'));
      }

      if (cmd.hasOption('t'))
      {
        LogRecordFormatter.setLogRecordTimeZone(TimeZone.getTimeZone(cmd.getOptionValue('t')));
      }

      if (cmd.hasOption('e'))
      {
        // A non-numeric value throws NumberFormatException, which leaves main unhandled.
        CommandServer.setMaxListenErrors(Integer.parseInt(cmd.getOptionValue('e')));
      }

      if (cmd.hasOption('d'))
      {
        CommandServer.setListenDelay(Integer.parseInt(cmd.getOptionValue('d')));
      }

      if (cmd.hasOption('o'))
      {
        CommandServer.setPrintWtoMessages(true);
      }

      if (cmd.hasOption('c'))
      {
        String value = cmd.getOptionValue('c');
        if (StringUtils.isNotEmpty(value))
        {
          CommandServer.setCertificate(value);
        }
      }

      if (cmd.hasOption('k'))
      {
        String value = cmd.getOptionValue('k');
        if (StringUtils.isNotEmpty(value))
        {
          CommandServer.setPrivateKey(value);
        }
      }

      // Checked after -c and -k, so when an inline value and a file are both given, the file
      // content wins; a missing file raises IOException from main.
      if (cmd.hasOption("cf"))
      {
        String value = cmd.getOptionValue("cf");
        if (StringUtils.isNotEmpty(value))
        {
          CommandServer.setCertificate(FileUtils.readFileToString(new File(value), StandardCharsets.UTF_8));
        }
      }

      if (cmd.hasOption("kf"))
      {
        String value = cmd.getOptionValue("kf");
        if (StringUtils.isNotEmpty(value))
        {
          CommandServer.setPrivateKey(FileUtils.readFileToString(new File(value), StandardCharsets.UTF_8));
        }
      }

      return true;
    }
  }

  private static Options getOptions()
  {
    Options options = new Options();

    options.addOption("p", "port", true, "TCP port for incoming connections");

    options.addOption("u", "superuser", true, "User name of superuser");

    options.addOption("w", "password", true, "Password of superuser (Non-MVS only)");

    options.addOption("l", "loglevel", true, "Verbosity of log messages");

    options.addOption("t", "logtz", true, "Time zone for log messages");

    options.addOption("h", "help", false, "Print usage notes");

    options.addOption("e", "maxerrors", true, "Error threshold for server shutdown when accepting connections");

    options.addOption("d", "delay", true, "Time in seconds before reattempting to accept connections");

    options.addOption("o", "wto", false, "Print WTO messages when server starts and ends (MVS only)");

    options.addOption("c", "certificate", true, "SSL certificate");

    options.addOption("k", "privatekey", true, "SSL private key");

    options.addOption("cf", "certificatefile", true, "SSL certificate file");

    options.addOption("kf", "privatekeyfile", true, "SSL private key file");

    return options;
  }

  public static String formatTimestamp(Date timestamp)
  {
    String ret;

    // Holds the formatter's monitor, so concurrent callers format one at a time.
    synchronized (TIMESTAMP_FORMAT)
    {
      ret = TIMESTAMP_FORMAT.format(timestamp);
    }

    return ret;
  }

  private static int logLevelToNumber(String ll)
  {
    // Matching ignores case and surrounding spaces; any other name, such as "trace", falls back to
    // INFO's value 800.
    ll = ll.trim().toUpperCase();

    switch (ll)
    {
      case "ERROR":
        return Level.SEVERE.intValue();
      case "WARNING":
        return Level.WARNING.intValue();
      case "VERBOSE":
        return Level.FINE.intValue();
      case "DEBUG":
        // ALL's value is Integer.MIN_VALUE, so DEBUG lets every record through.
        return Level.ALL.intValue();
      default:
        return Level.INFO.intValue();
    }
  }

  public static void main(String[] args) throws GeneralSecurityException, IOException
  {
    // Set before the first logger is created, so the shutdown messages are not lost.
    System.getProperties().putIfAbsent("java.util.logging.manager", ServerLogManager.class.getName());

    // USER=, PASSWORD= and LOGLEVEL= or LOG-LEVEL= prefixes match in any case and become -u, -w
    // and -l with everything after the first '='; the log level is passed as a number for
    // Level.parse, and other arguments pass through unchanged.
    List<String> sanitizedArgs = new ArrayList<>();
    for (String s : args)
    {
      if (s.toUpperCase().startsWith("USER="))
      {
        sanitizedArgs.add("-u");
        sanitizedArgs.add(s.substring(s.indexOf('=') + 1));
      }
      else if (s.toUpperCase().startsWith("LOG-LEVEL=") || s.toUpperCase().startsWith("LOGLEVEL="))
      {
        sanitizedArgs.add("-l");
        sanitizedArgs.add(Integer.toString(logLevelToNumber(s.substring(s.indexOf('=') + 1))));
      }
      else if (s.toUpperCase().startsWith("PASSWORD="))
      {
        sanitizedArgs.add("-w");
        sanitizedArgs.add(s.substring(s.indexOf('=') + 1));
      }
      else
      {
        sanitizedArgs.add(s);
      }
    }

    // Registered before parsing so it also runs after help is printed; there instance is null and
    // only the completion message is logged.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      // The listener only exists if the server was actually started
      if (instance != null && instance.commandServer != null)
      {
        // Asks the listener to stop, then joins its thread so "Shutdown complete" is logged after
        // the listener has finished.
        getInstance().commandServer.requestShutdown();

        try
        {
          getInstance().commandServerThread.join();
        }
        catch (InterruptedException e)
        {
          // Intentionally blank
        }
      }

      Logger.getLogger(Server.class.getName()).log(Level.INFO, "Shutdown complete");
    }));

    // Must precede getInstance, which reads the log level and time zone that parsing sets.
    if (processParameters(sanitizedArgs.toArray(new String[0])))
    {
      getInstance().go();
    }
  }

  private void postConstructor()
  {
    Logger.getLogger(Server.class.getName()).log(Level.INFO, "Initialize catalog");
    // getDefault creates the shared catalog and permission managers during startup, before any
    // connection is accepted.
    CatalogManager.getDefault();

    Logger.getLogger(Server.class.getName()).log(Level.INFO, "Initialize permission manager");
    PermissionManager.getDefault();

    Logger.getLogger(Server.class.getName()).log(Level.INFO, "Super user: {0}", PermissionManager.getDefault().getSuperUser());
  }

  private void go()
  {
    Logger.getLogger(Server.class.getName()).log(Level.INFO, "Server started (secured={0})", CommandServer.getSecured());

    int serverPort = DEFAULT_SERVER_PORT;

    try
    {
      // Without -p, getOptionValue returns null and parseInt throws NumberFormatException, so the
      // port stays 5000; a value such as "abc" behaves the same.
      serverPort = Integer.parseInt(cmd.getOptionValue("p"));
    }
    catch (NumberFormatException e)
    {
      // Not a number, use default 5000
    }

    commandServer = new CommandServer(serverPort);
    commandServerThread = new Thread(commandServer);
    commandServerThread.setName("listener-thread");
    // go returns right away; the JVM keeps running because this thread inherits non-daemon status
    // from the main thread.
    commandServerThread.start();
  }
}
