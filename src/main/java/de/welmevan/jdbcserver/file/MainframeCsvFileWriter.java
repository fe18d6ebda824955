/*
 * Writes CSV text to a data set as records through a jzos RecordWriter, with each line of the
 * given text encoded in the charset as one record. One trailing platform line separator is removed
 * first, and the rest is split on "\n", so a multi-line string becomes several records.
 */
package de.welmevan.jdbcserver.file;

import com.ibm.jzos.RecordWriter;
import com.ibm.jzos.ZFile;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mainframe implementation of CsvFileWriter <br>
 * On the mainframe a record must not end with a \n.
 *
 */
public class MainframeCsvFileWriter implements CsvFileWriter {

  private RecordWriter rw;
  private Charset encoding;

  public MainframeCsvFileWriter(ZFile f, String filename, Charset encoding) throws IOException {
    Logger.getLogger(MainframeCsvFileWriter.class.getName()).log(Level.FINE, String.format("Creating MainframeCsvFileWriter for %s", f.getFilename()));
    this.encoding = encoding;
    // Opened by the filename argument; f is used only for the log message.
    rw = RecordWriter.newWriter(filename, 8);
  }

  @Override
  public void write(String aData) throws IOException {
    Logger.getLogger(MainframeCsvFileWriter.class.getName()).log(Level.FINE, String.format("MainframeCsvFileWriter.write() called"));
    // Null or empty text writes nothing, not even an empty record.
    if (aData == null || aData.isEmpty()) {
      return;
    }
    if (aData.endsWith(System.lineSeparator())) {
      aData = aData.substring(0, aData.length() - System.lineSeparator().length()); // do not include the newline on mainframe
    }

    // String.split drops trailing empty parts but keeps inner ones: "a\n\nb" writes three records,
    // the middle one empty, while "x\n\n" after the separator is removed writes only "x".
    String[] parts = aData.split("\n");
    for (String p : parts) {
      byte[] b = p.getBytes(encoding);
      rw.write(b);
    }
  }

  @Override
  public void close() throws IOException {
    rw.close();
  }

}
