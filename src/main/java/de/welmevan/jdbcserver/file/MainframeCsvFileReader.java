/*
 * Reads a record-oriented data set through a jzos RecordReader and joins one or more physical
 * records into a single logical CSV line. Each record is decoded with the given charset. While the
 * running count of string-delimiter characters is odd, a quoted value is still open, so a newline
 * and the next record are appended. The number of physical records read is exposed as the record
 * number, and no line separator is reported because records carry none.
 */
package de.welmevan.jdbcserver.file;

import com.ibm.jzos.RecordReader;
import com.ibm.jzos.ZFile;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Mainframe implementation of CsvFileReader
 *
 */
public class MainframeCsvFileReader extends AbstractCsvFileReader {

  private final Charset encoding;
  private final char stringDelimiter;
  private ZFile f;
  private byte[] buf;
  private RecordReader rr;
  /**
   * Counts physical records, not logical lines: a quoted value spread over three records adds 3.
   */
  long recordsRead = 0;

  public MainframeCsvFileReader(
          ZFile f,
          Charset encoding,
          char stringDelimiter,
          CodingErrorAction codingErrorAction,
          CsvFileReader.HeaderProcessingMode headerProcessingMode
  ) throws IOException {

    super(encoding, codingErrorAction, stringDelimiter, headerProcessingMode);

    Logger.getLogger(MainframeCsvFileReader.class.getName()).log(Level.FINE, String.format("Creating MainframeCsvFileReader for %s", f.getFilename()));
    this.f = f;
    this.encoding = encoding;
    this.stringDelimiter = stringDelimiter;
    // Sized to the record length so one record always fits when rr.read fills it.
    buf = new byte[f.getLrecl()];
    // The reader is opened by file name, separately from the ZFile kept in f.
    rr = RecordReader.newReader(f.getFilename(), 1);
  }

  @Override
  public String getDetectedLineSeparator() {
    // Empty because records carry no separator; ModifiableMainframeCsvFile copies this value into
    // its lineSeparator.
    return "";
  }

  /**
   * Reads a single record as a String.
   *
   * @return null if no more record is available
   * @throws IOException
   */
  @Override
  public String getNextRawRecord() throws IOException {
    Logger.getLogger(MainframeCsvFileWriter.class.getName()).log(Level.FINE, String.format("MainframeCsvFileReader.readRecord() called"));

    // Counted across all records joined so far, so its parity shows whether a quote is still open.
    // Example: record a,"b has 1 delimiter (odd), so a newline is added and c",d is read, giving 2
    // (even) and the line a,"b\nc",d.
    int delims = 0;
    StringBuilder sb = new StringBuilder();
    for (;;) {
      int rc = rr.read(buf);
      if (rc == -1) {
        // At end of data, null is returned only if nothing was collected; a partly read quoted
        // value is still returned.
        if (sb.toString().isEmpty()) {
          return null;
        }
        break;
      } else {
        recordsRead++;
        String s = new String(buf, 0, rc, encoding);
        sb.append(s);

        // A delimiter of 0 means quoting is off, so delims stays 0 and each record is its own
        // line.
        if (stringDelimiter != 0) {
          delims += StringUtils.countMatches(s, Character.toString(stringDelimiter));
        }
        if (delims % 2 == 0) {
          break;
        }

        sb.append('\n');
      }
    }
    // Strips trailing spaces, tabs, CR and LF only from the end of the joined text, not from inner
    // records.
    return StringUtils.stripEnd(sb.toString(), " \n\r\t");
  }

  @Override
  public void close() throws IOException {
    rr.close();
  }

  @Override
  public long getRecordNumber() {
    return recordsRead;
  }

}
