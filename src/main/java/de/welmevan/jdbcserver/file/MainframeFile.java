/*
 * Gives record-level access to a data set through a jzos ZFile opened in the given mode, and turns
 * open and I/O failures into SQLExceptions or IOExceptions with readable text. The constructor
 * opens the file and then reads the index key position and length from the catalog;
 * getKeyStartOffset and getKeyLength return these and stay -1 when no index entry is found. Reads,
 * updates and deletes act on the ZFile's current position, which begin and locate set. Write,
 * update and delete are refused with an SQLException when the file was marked read-only.
 */
package de.welmevan.jdbcserver.file;

import com.ibm.jzos.CatalogSearch;
import com.ibm.jzos.RcException;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;
import com.ibm.jzos.ZUtil;

import de.welmevan.jdbcserver.jdbccommons.FileType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.HexDump;
import org.apache.commons.lang3.StringUtils;

/**
 * Represents a traditional VSAM file and can be accessed using a key. VSAM Files have a key for an index.
 *
 */
public class MainframeFile extends AbstractProcessableFile {

  /**
   * Catalog field names requested by the search; the AMDKEY value packs key position and key
   * length into one int.
   */
  private static final String KEY_POSITION = "AMDKEY";
  private static final String ENTRY_TYPE = "ENTYPE";
  private static final char INDEX_ENTRY_TYPE = 'I';

  private final String path;

  private final FileType type;

  private final ZFile file;

  private final boolean readOnly;

  /**
   * Both stay -1 until determineKeyInformation finds an index entry.
   */
  private int keyLength = -1;
  private int keyPosition = -1;

  /**
   * Compared with the search's own return code after search() fails with rc 4.
   */
  private static final int CATALOG_ERROR = 100;

  public MainframeFile(String path, String mode, FileType type, boolean readOnly) throws ZFileException, SQLException {
    this.path = path;
    this.type = type;
    this.readOnly = readOnly;
    try {
      // Set before the ZFile is created so that it is in effect for this open.
      ZUtil.setEnv("_EDC_RRDS_HIDE_KEY", "Y");
      this.file = new ZFile(ZFile.getSlashSlashQuotedDSN(path, true), mode);
      Logger.getLogger(MainframeFile.class.getName()).log(Level.FINE, "VSAM index key length {0}", file.getVsamKeyLength());
    } catch (ZFileException ex) {
      // Removes leading and trailing slashes and quotes for the message, so //'A.B' becomes A.B.
      String prettyFileName = StringUtils.strip(path, "/'");
      // open operation failed because the data set is in use
      if (ex.getLastOp() == 50 && ex.getErrorCode() == 528) {
        // Only this op and error code pair gets the in-use text; every other open failure gets the
        // generic allocation text. Both use SQLState 57011 and vendor code -904.
        throw new SQLException(String.format("The file %s is in use by another user or job", prettyFileName), "57011", -904);
      }

      throw new SQLException(String.format("Allocation failed. Operation %d error code %d. %s", ex.getLastOp(), ex.getErrorCode(), ex.getMessage()), "57011", -904);
    }
    // Runs after the open because the catalog search needs the actual file name from the opened
    // ZFile; if it fails, the opened file is closed again.
    try {
      determineKeyInformation();
    } catch (ZFileException | RcException ex) {
      this.file.close();
      throw ex;
    }
  }

  @Override
  public boolean isVariableLength() {
    try {
      // Checks the first RECFM letter: "VB" gives true, "FB" gives false, and a failure to read
      // the format also gives false.
      return this.file.getRecfm().charAt(0) == 'V';
    } catch (ZFileException ex) {
      Logger.getLogger(MainframeFile.class.getName()).log(Level.SEVERE, null, ex);
      return false;
    }

  }

  @Override
  public int getRecordCount() {
    long endPos;
    try {
      // Moves to the end, takes the position tell reports there as the result, truncated to int,
      // then moves back to the start, so calling this also resets the read position. On failure it
      // returns -1.
      this.file.seek(0, 2);
      endPos = this.file.tell();
      this.file.seek(0, 0);
      if (this.file.getDsorg() == 256) {
        return (int) (endPos);
      }
    } catch (ZFileException ex) {
      Logger.getLogger(MainframeFile.class.getName()).log(Level.SEVERE, null, ex);

      return -1;
    }
    return (int) (endPos);
  }

  public ZFile getFile() {
    return this.file;
  }

  @Override
  public int getKeyStartOffset() {
    return this.keyPosition;
  }

  @Override
  public int getKeyLength() {
    return this.keyLength;
  }

  @Override
  public void begin() throws IOException {
    // A KSDS is positioned with locate; every other type is positioned with a seek to offset 0.
    if (this.type == FileType.VSAM_KSDS) {
      this.file.locate(0, 1);
    } else {
      this.file.seek(0L, 0);
    }
  }

  @Override
  public void deleteLastReadRecord() throws IOException, SQLException {
    // Checked before any I/O, so a read-only file is never touched.
    if (this.readOnly) {
      throw new SQLException(String.format("Cannot delete record: Data set %s is read-only, or associated tablespace is declared as read-only", path), "42807", -150);
    }

    try {
      this.file.delrec();
    } catch (ZFileException e) {
      // checkException throws an IOException when the feedback code has a text; otherwise the
      // original ZFileException is rethrown.
      checkException(e);
      throw e;
    }
  }

  private void determineKeyInformation() throws ZFileException {
    // Searches by the name the opened file actually has, with cluster name matching switched on.
    CatalogSearch searcher = new CatalogSearch(file.getActualFilename(), 64000);
    searcher.addFieldName(KEY_POSITION);
    searcher.addFieldName(ENTRY_TYPE);
    searcher.setClusterNameMatch(true);

    try {
      searcher.search();
      while (searcher.hasNext()) {
        CatalogSearch.Entry entry = (CatalogSearch.Entry) searcher.next();
        if (entry.isDatasetEntry()) {
          char entryType = entry.getField(ENTRY_TYPE).getChar();
          // Only entries of type 'I' set the key fields; if several match, the last one read wins.
          if (entryType == INDEX_ENTRY_TYPE) {
            int key = entry.getField(KEY_POSITION).getInt();
            // The upper 16 bits hold the position and the lower 16 bits the length: 327688 (5 *
            // 65536 + 8) gives position 5 and length 8.
            keyPosition = key >> 16;
            keyLength = key & 65535;
            Logger.getLogger(MainframeFile.class.getName()).log(Level.FINE, "File: {0} key position: {1} key length: {2}", new Object[]{file.getActualFilename(), keyPosition, keyLength});
          }
        }
      }
    } catch (RcException e) {
      // Only rc 4 with catalog rc 100 leads to printing the entries that carry an error; in every
      // case of this catch the key fields keep their earlier values.
      if (e.getRc() == 4)
      {
        int rc = searcher.getRc();
        if (rc == CATALOG_ERROR) // Catalog return code
        {
          try {
            while (searcher.hasNext()) {
              CatalogSearch.Entry entry = (CatalogSearch.Entry) searcher.next();
              if (entry.hasError()) {
                System.out.println("Entry Exception: " + "ENTRY_RC=" + entry.getRc() + ", " + "ENTRY_Reason=" + entry.getReason());
              }
            }
          } catch (RcException rce2) {
            throw rce2;
          }
        }
      }
    }
  }

  @Override
  public String getName() {
    return path;
  }

  @Override
  public void close() {
    if (this.file != null) {
      try {
        this.file.close();
      } catch (ZFileException | RcException ex) {
        Logger.getLogger(MainframeFile.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
  }

  private void checkException(ZFileException e) throws IOException, SQLException {
    // A feedback code of 0 is not converted. Code 8 makes getErrorCodeText throw an SQLException,
    // which leaves this method in place of the IOException.
    if (e.getFeedbackFdbk() != 0) {
      String msg = MainframeSystemAbendCodes.getErrorCodeText(e.getFeedbackFdbk()); // TODO move implementation in this method
      if (msg != null) {
        throw new IOException(msg);
      }
    }
  }

  @Override
  public void updateRecord(byte[] data, int length) throws IOException, SQLException {
    if (this.readOnly) {
      throw new SQLException(String.format("Cannot update record: Data set %s is read-only, or associated tablespace is declared as read-only", path), "42807", -150);
    }
    try {
      this.file.update(data, 0, length);
    } catch (ZFileException e) {
      if (e.getLastOp() == 115) {
        if (e.getFeedbackFdbk() == 0x60) {

        }
      }
      checkException(e);
      throw e;
    }
  }

  @Override
  public void writeRecord(byte[] data, int length) throws IOException, SQLException {
    if (this.readOnly) {
      throw new SQLException(String.format("Cannot write record: Data set %s is read-only, or associated tablespace is declared as read-only", path), "42807", -150);
    }
    try {
      this.file.write(data, 0, length);
    } catch (ZFileException e) {
      checkException(e);

      // Codes with no text end here, wrapped in an IOException that reports the buffer length and
      // the requested length.
      throw new IOException("unable to write data (org. length: " + data.length + " write length: " + length + " to file " + path, e);
    }
  }

  @Override
  public int readRecord(byte[] data) throws IOException, BufferOverflowException, SQLException {
    // The buffer must hold a full record: with a record length of 80, a 72-byte buffer is rejected
    // before any read.
    if (file.getLrecl() > data.length) {
      throw new BufferOverflowException();
    }

    try {
      int rc = this.file.read(data);
      // The hex dump is built only when FINEST is loggable, and it covers the whole buffer, not
      // only the rc bytes read.
      if (Logger.getLogger(MainframeFile.class.getName()).isLoggable(Level.FINEST)) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        HexDump.dump(data, 0, bos, 0);
        Logger.getLogger(MainframeFile.class.getName()).log(Level.FINEST, "Read data: \n{0}", new String(bos.toByteArray()));
      }

      return rc;
    } catch (ZFileException ex) {
      checkException(ex);
      throw ex;
    }

  }

  @Override
  public int getMaximumRecordLength() {
    try {
      // The record length serves as the maximum; -1 is returned if it cannot be read.
      return this.file.getLrecl();
    } catch (ZFileException ex) {
      Logger.getLogger(MainframeFile.class.getName()).log(Level.SEVERE, null, ex);
      return -1;
    }

  }

  @Override
  public boolean locate(byte[] keyBuffer) throws IOException, BufferOverflowException, SQLException {
    // Positions by key with the locate option as given and returns the ZFile's result.
    return this.file.locate(keyBuffer, 3);
  }

}
