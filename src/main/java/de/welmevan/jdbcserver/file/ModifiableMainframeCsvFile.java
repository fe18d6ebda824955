/*
 * Binds the general modifiable CSV file logic to a data set opened as a jzos ZFile, supplying a
 * record reader and a record writer for that ZFile. The public constructor unpacks tablespace and
 * table settings into the package-private one, which passes them to the superclass and then opens
 * the first reader. applyDelta returns at once when the delta map is empty and otherwise throws an
 * UnsupportedEncodingException.
 */
package de.welmevan.jdbcserver.file;

import com.ibm.jzos.ZFile;

import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccommons.struct.TablespaceDefinition;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.SQLException;

/**
 * Mainframe implementation of ModifiableCsvFile.
 *
 */
public class ModifiableMainframeCsvFile extends AbstractModifiableCsvFile {

  private final ZFile zfile;

  public ModifiableMainframeCsvFile(ZFile f, TablespaceDefinition ts, TableDefinition tb) throws IOException {
    // Column names come from the table definition; every other setting comes from the tablespace.
    this(
             f,
             ts.getLayout().getDefaultStringEncoding(),
             ts.getCSVColumnDelimiter(),
             ts.getCSVStringDelimiter(),
             ts.getCSVQuoteMode(),
             ts.isReadOnly(),
             ts.getCSVCacheSize(),
             ts.isStrictEncoding(),
             ts.isCSVHeader(),
             columnNamesToStringArray(tb.getColumns())
    );
  }

  ModifiableMainframeCsvFile(
         ZFile f,
         Charset encoding,
         char columnDelimiter,
         char stringDelimiter,
         TablespaceDefinition.CsvQuoteMode csvQuoteMode,
         boolean readOnly,
         int cacheSize,
         boolean strictEncoding,
         boolean withHeader,
          String[] colNames
  ) throws IOException {
    super (
            encoding,
            columnDelimiter,
            stringDelimiter,
            csvQuoteMode,
            readOnly,
            cacheSize,
            strictEncoding,
            withHeader,
            colNames);
    // Must be assigned before createNewReader, which builds the reader from this ZFile.
    zfile = f;
    in = createNewReader(false);
    this.readOnly = readOnly;
    filenameForMessages = zfile.getFilename();
  }

  @Override
  protected CsvFileReader createNewReader(boolean forFlush) throws IOException {
    CsvFileReader.HeaderProcessingMode headerProcessingMode;
    // With a header, a reader made for a flush reads the header line without counting it, and any
    // other reader skips it; without a header, every line is read and counted.
    if (firstLineIsHeader) {
      headerProcessingMode = forFlush
              ? CsvFileReader.HeaderProcessingMode.READ_BUT_DO_NOT_COUNT
              : CsvFileReader.HeaderProcessingMode.SKIP_AND_DO_NOT_COUNT;
    } else {
      headerProcessingMode = CsvFileReader.HeaderProcessingMode.READ_AND_COUNT;
    }
    // Quote mode NONE passes delimiter 0, which turns off the reader's quote counting, so each
    // record becomes one line.
    CsvFileReader r = new MainframeCsvFileReader(
            zfile,
            encoding,
            csvQuoteMode == TablespaceDefinition.CsvQuoteMode.NONE ? (char)0 : stringDelimiter,
            codingErrorAction,
            headerProcessingMode);
    // Always becomes the empty string, because the mainframe reader reports no separator.
    lineSeparator = r.getDetectedLineSeparator();
    return r;
  }

  @Override
  protected CsvFileWriter createNewWriter() throws IOException {
    // The writer is opened by the ZFile's filename.
    return new MainframeCsvFileWriter(zfile, zfile.getFilename(), encoding);
  }

  @Override
  protected void applyDelta() throws IOException, SQLException {
    // The closed check comes first, so a closed file throws even when there is no pending change.
    if (closed) throw new RuntimeException("Internal error: applyDelta() was called but file is closed");
    if (deltaMap.isEmpty()) {
      return;
    }

    // TODO: applyDelta
    throw new UnsupportedEncodingException("Method ModifiableMainframeCsvFile.applyDelta() is not implemented yet");
  }

  /**
   * Returns the same ZFile filename that is used in messages.
   */
  @Override public String getName() { return zfile.getFilename(); }
}
