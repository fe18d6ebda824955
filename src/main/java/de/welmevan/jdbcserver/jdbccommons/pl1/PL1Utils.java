package de.welmevan.jdbcserver.jdbccommons.pl1;

import de.welmevan.jdbcserver.jdbccomm.struct.AbstractItem;
import de.welmevan.jdbcserver.jdbccomm.struct.Section;
import de.welmevan.jdbcserver.jdbccommons.pl1.pict.PL1pictParser;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.ANTLRNoCaseFileStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.dfa.DFA;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Parse PL1 ( decl and pict) statements and handle logging, if desired
 *
 */
public class PL1Utils {

  /**
   * A single shared instance; its constructor configures both loggers from the static settings
   * current at first use.
   */
  private static PL1Utils instance;
  private static String testLogFile = null;
  private static String traceLogFile = null;
  private static String testLogLevel = null;
  private static String traceLogLevel = null;
  private static String testLoggerName = PL1Utils.class.getName() + "_testlog";
  private static String traceLoggerName = PL1Utils.class.getName() + "_tracelog";
  private static Logger testLogger = null;
  private static Logger traceLogger = null;
  /**
   * Set by ErrorHandler during a parse and checked after it; each parse resets it to null first.
   */
  private PL1declException parserError = null;

  /**
   * Loggers are built here, so log file and level setters only take effect if they are called
   * before the first getInstance().
   */
  private PL1Utils() {
    setUpTestLogger();
    setUpTraceLogger();
  }

  /**
   * Creation is done under the class lock so that at most one instance, and one pair of file
   * handlers, is ever created.
   */
  public static PL1Utils getInstance() {
    synchronized (PL1Utils.class) {
      if (instance == null) {
        instance = new PL1Utils();
      }
    }
    return instance;
  }

  private static void setUpTestLogger() {
    testLogger = setUpLogger(testLoggerName, testLogLevel, testLogFile);
  }

  private static void setUpTraceLogger() {
    traceLogger = setUpLogger(traceLoggerName, traceLogLevel, traceLogFile);
  }

  /**
   * Returns the named java.util.logging logger, configured by level and output. A null level means
   * INFO; other names are upper-cased, so "fine" works, and an unknown name makes Level.parse
   * throw IllegalArgumentException. A null output keeps the parent (console) handlers. Otherwise,
   * a FileHandler at the same level replaces them.
   */
  public static Logger setUpLogger(String name, String level, String output) {
    
    // Logger.getLogger returns the same object for the same name, so each call adds one more
    // FileHandler to it.
    Logger lgr = Logger.getLogger(name);
    lgr.setLevel(Level.parse(level == null ? "INFO" : level.toUpperCase()));
    // get a file handler for the logger
    if (output != null) {
      try {
        FileHandler fh = new FileHandler(output);
        // The handler filters at the logger's own level, so both logger and file drop the same
        // records.
        fh.setLevel(lgr.getLevel());
        // use simple formatter
        fh.setFormatter(new SimpleFormatter());
        // add handler to the logger
        lgr.addHandler(fh);
        // don't write to default handlers (e.g. console)
        lgr.setUseParentHandlers(false);
      } catch (IOException ex) {
        // If the file cannot be opened, the parent handlers stay active, so logging falls back to
        // the console.
        String msg = "FileHandler for " + output + " could not be created.\n Default handlers will be used.\n";
        System.out.println(msg + ex.getMessage());
      } catch (SecurityException ex) {
        String msg = "Formatter for FileHandler (" + output + " ) could not be altered.\n Default formatter will be used.\n";
        System.out.println(msg + ex.getMessage());
      }
    } else {
      // Undoes an earlier setUseParentHandlers(false) when the logger is set up again without a
      // file.
      try { // use default handlers (e.g. console)
        lgr.setUseParentHandlers(true);
      } catch (SecurityException ex) {
        String msg = "Formatter for FileHandler (" + output + " ) could not be altered.\n Default formatter will be used.\n";
        System.out.println(msg + ex.getMessage());
      }
    }
    return lgr;
  }

  public static String getTestLogFile() {
    return testLogFile;
  }
  
  public static void setTestLogFile(final String testLog) {
    testLogFile = testLog;
  }

  public static String getTestLogLevel() {
    return testLogLevel;
  }
  
  public static void setTestLogLevel(final String level) {
    testLogLevel = level;
  }
 
  public static String getTestLoggerName() {
    return testLoggerName;
  }

  public static String getTraceLogFile() {
    return traceLogFile;
  }
  
  public static void setTraceLogFile(final String traceLog) {
    traceLogFile = traceLog;
  }

  public static String getTraceLogLevel() {
    return traceLogLevel;
  }
  
  public static void setTraceLogLevel(final String level) {
    traceLogLevel = level;
  }
 
  public static String getTraceLoggerName() {
    return traceLoggerName;
  }

  public static boolean hasTestLog() {
    // Logging counts as on only when a level was set explicitly and is not OFF; the logger is then
    // built if no instance has built it yet. The level is only checked when logging, never when the
    // logger is built.
    return testLogLevel != null && !testLogLevel.toUpperCase().equals("OFF") && getTestLogger() != null;
  }
  
  public static boolean hasTraceLog() {
    return traceLogLevel != null && !traceLogLevel.toUpperCase().equals("OFF") && getTraceLogger() != null;
  }
  
  /**
   * Built on first use when no instance exists yet, so the static write methods work without
   * getInstance().
   */
  public static Logger getTestLogger() {
    if (testLogger == null) {
        setUpTestLogger();
    }
    return testLogger;
  }
  
  public static Logger getTraceLogger() {
    if (traceLogger == null) {
        setUpTraceLogger();
    }
    return traceLogger;
  }
  
  /**
   * write msg to test log if it exists and has a level other than "OFF"
   * @param msg 
   */
  public static void writeTestLog(String msg) {
    if (hasTestLog()) {
      // Each message is logged at the configured level itself, so it always passes the logger's
      // own level filter.
      getTestLogger().log(Level.parse(testLogLevel == null ? "INFO" : testLogLevel.toUpperCase()), msg);
    }
  }
  
  /**
   * write msg to trace log if it exists and has a level other than "OFF"
   * @param msg 
   */
  public static void writeTraceLog(String msg) {
    if (hasTraceLog()) {
      getTraceLogger().log(Level.parse(traceLogLevel == null ? "INFO" : traceLogLevel.toUpperCase()), msg);
    }
  }

  /**
   * Parse a PL1 declare statement
   * @param pl1
   * @return the parser context
   * @throws IOException
   * @throws PL1declException 
   */
  public synchronized PL1declParser.DeclStmtListContext parse(String pl1) throws IOException, PL1declException {
    // Cleared so that an error from an earlier parse on this shared instance is not reported
    // again; parses on the shared instance run one at a time, so none sees another's error.
    parserError = null;
    // Matches keywords regardless of case. The argument is handed to the stream as is; the name
    // suggests a file stream.
    ANTLRInputStream in = new ANTLRNoCaseFileStream(pl1);
    PL1declLexer lexer = new PL1declLexer(in);
    TokenStream tokens = new CommonTokenStream(lexer);
    PL1declParser parser = new PL1declParser(tokens);
    // Added on top of ANTLR's default console listener, so syntax errors are printed as well as
    // recorded.
    parser.addErrorListener(new ErrorHandler());
    // ANTLR recovers from errors and still returns a tree; the recorded error decides whether it
    // is used.
    PL1declParser.DeclStmtListContext declStmtList = parser.declStmtList();
    // Only the last reported problem is thrown, since each listener call overwrites parserError.
    if (null != parserError) {
      Logger.getLogger(PL1Utils.class.getName()).log(Level.SEVERE, parserError.getMessage(), parserError);
      throw parserError;
    } else {
      return declStmtList;
    }
  }

  /**
   * Join these lines with EOL between and parse.
   *
   * @param inputLines
   * @return
   * @throws IOException
   * @throws PL1declException
   */
  public PL1declParser.DeclStmtListContext parse(List<String> inputLines) throws IOException, PL1declException {
    // An empty list joins to "", so the parser sees empty input.
    return parse(StringUtils.join(inputLines, "\n"));
  }

  public PL1declParser.DeclStmtListContext parse(InputStream inputStr) throws IOException, PL1declException {
    return parse(IOUtils.readLines(inputStr));
  }

  /**
   * Parses the input lines and returns a Section repr. the result of the visit
   * @param inputLines
   * @return the list of <b>level one</b> items
   * @throws IOException
   * @throws PL1declException 
   */
  public Section parseItems(List<String> inputLines) 
          throws IOException, PL1declException {
    // this is the visitor for the LOW-LEVEL parse tree
    // it deals mostly with PL1declParser and components
    PL1declParser.DeclStmtListContext declStmtListContext = parse(inputLines);
    PL1declNodeVisitor visitor = new PL1declNodeVisitor();
    visitor.visit(declStmtListContext);
    // Top-level items are re-parented under this artificial "start" section, in the order the
    // visitor found them.
    Section section = new Section(null, "start"); // the Section is like an artificial root node for all top level decls.
    // need to map the visitor Items into Section level items
    for (AbstractItem item : visitor.getLevelOneItemList()){
      section.addItem(item);
    }
    return section;
  }

  public Section parseItems(InputStream in) throws IOException, PL1declException {
    return parseItems(IOUtils.readLines(in));
  }

  /**
   *
   * @param pl1pict the picture specification, e.g. "S999V99" with single quotes
   * @return the parse tree
   * @throws IOException
   * @throws PL1declException
   */
  public synchronized PL1pictParser.PictSpecContext parsePict(String pl1pict) throws IOException, PL1declException {
    parserError = null;
    // Drops the first character and the last character before trailing blanks; for "'S999V99'"
    // this gives "S999V99". An input shorter than two characters throws
    // StringIndexOutOfBoundsException.
    String parseStr = pl1pict.substring(1, pl1pict.trim().length() - 1);
    System.out.println("parseStr = " + parseStr);
    writeTraceLog("parseStr = " + parseStr);
    // The full string, quotes included, is what the parser receives; parseStr is only logged.
    PL1pictParser parser = new PL1pictParser(pl1pict);
    
    PL1pictParser.PictSpecContext pictSpecCtx = parser.pictSpec();
    
    if (null != parserError) {
      Logger.getLogger(PL1Utils.class.getName()).log(Level.SEVERE, parserError.getMessage(), parserError);
      throw parserError;
    } else {
      return pictSpecCtx;
    }
  }

  /**
   *
   * @param inputLines - the picture statement parts to parse e.g. "(' 999V99')"
   * @return
   * @throws IOException
   * @throws PL1declException
   */
  public List<PL1pictParser.PictSpecContext> parsePict(List<String> inputLines) throws IOException, PL1declException {
    ArrayList<PL1pictParser.PictSpecContext> arr = new ArrayList<PL1pictParser.PictSpecContext>();
    for (String line : inputLines) {
      // Blank lines and lines of one character are skipped, so the result can be shorter than the
      // input.
      if(line.trim().length() > 1) { // single qoutes alone are invalid
        writeTraceLog("parsePict(" + line.trim() + ")");
         // The first line with an error stops the loop and throws, and earlier results are lost.
         arr.add(parsePict(line.trim()));
      }
    }
    return arr;
  }

  public List<PL1pictParser.PictSpecContext> parsePict(InputStream inputStr) throws IOException, PL1declException {
    return parsePict(IOUtils.readLines(inputStr));
  }

  /**
   * A listener created here writes to this instance's parserError, so it can be attached to other
   * parsers.
   */
  public ErrorHandler createErrorHandler() {
    return new ErrorHandler();

  }

  /**
   * Error listener/handler for PL1declParser
   */
  public class ErrorHandler implements ANTLRErrorListener {

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException recognitionException) {
      // Line numbers are 1-based and positions 0-based, as ANTLR reports them.
      parserError = new PL1declException("Invalid syntax: " + msg + " at line " + line + " position " + charPositionInLine, recognitionException);
    }

    @Override
    public void reportAmbiguity(Parser parser, DFA dfa, int startIndex, int stopIndex, boolean exact, BitSet bitset, ATNConfigSet configs) {
      // Ambiguity reports only happen in ANTLR's diagnostic prediction modes. When they do, the
      // parse is failed.
      String msg = "\nstart index = " + startIndex + ", stop index = " + stopIndex
              + ", exact = " + (exact ? "true" : "false")
              + ", bitset = " + (bitset != null ? bitset.toString() : "null")
              + "\n ATN config set = " + (configs != null ? configs.toString() : "null");
      parserError = new PL1declException("Error: reportAmbiguity()" + msg);
    }

    @Override
    public void reportAttemptingFullContext(Parser parser, DFA dfa, int startIndex, int stopIndex, BitSet bitset, ATNConfigSet configs) {
      // Also treated as fatal, so with diagnostics enabled a falling back to full-context
      // prediction fails the parse.
      parserError = new PL1declException("Error: reportAttemptingFullContext()");
    }

    @Override
    public void reportContextSensitivity(Parser parser, DFA dfa, int startIndex, int stopIndex, int prediction, ATNConfigSet configs) {
      parserError = new PL1declException("Error: reportContextSensitivity()");
    }

    /**
     * Reads the owner's current field, so it shows the latest error of any parse on that instance.
     */
    public Exception getParserError() {
      return parserError;
    }
  }
}
