package de.welmevan.jdbcserver.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used to read Files of an arbitrary format. This does not support indexes
 *
 */
public class GenericFile extends AbstractProcessableFile {

  private File file;

  private DataInputStream in;

  private DataOutputStream out;
  
  /**
   * The FileOutputStream appends, so the records already in the file stay and are read through in.
   */
  public GenericFile(File file) throws FileNotFoundException {
    this.file = file;
    in = new DataInputStream(new FileInputStream(file));
    out = new DataOutputStream(new FileOutputStream(file, true));
  }

  @Override
  public void close() {
    try {
      in.close();
      out.close();
    } catch (IOException ex) {
      Logger.getLogger(GenericFile.class.getName()).log(Level.SEVERE, null, ex);
    }

  }
  
  @Override
  public boolean isVariableLength() {
    return true;
  }

  @Override
  public int getRecordCount() {
    return -1;
  }

  @Override
  public String getName() {
    return this.file.getName();
  }
  
  @Override
  public void updateRecord(byte[] data, int length) throws IOException {
    // Same layout as writeRecord and readRecord: a 2-byte length and a 2-byte zero field.
    out.writeShort(length);
    out.writeShort(0);
    out.write(data, 0, length);
  }

  @Override
  public void writeRecord(byte[] data, int length) throws IOException {
    // Record layout is a 2-byte length, a 2-byte zero field, then the data; a length above 32767
    // is truncated to its low 16 bits by writeShort.
    out.writeShort(length);
    
    //Dummy for system records
    out.writeShort(0);
    
    //actual record data
    out.write(data, 0, length);
  }

  @Override
  public int readRecord(byte[] data) throws IOException, BufferOverflowException {
    // readShort is signed, so a stored length of 32768 or more comes back negative. The end of
    // the file before a length returns -1.
    int length;
    try {
      length = in.readShort();
    } catch (EOFException eofException) {
      return -1;
    }
    //dummy system value
    in.readShort();
    
    // A single read may return fewer bytes than length; the returned value is the header length,
    // not the count actually read.
    in.read(data, 0, length);
    return length;
  }

  @Override
  public void deleteLastReadRecord() throws IOException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public int getKeyStartOffset() {
    return -1;
  }

  @Override
  public int getKeyLength() {
    return -1;
  }

  @Override
  public int getMaximumRecordLength() {
    return 32768;
  }

  /**
   * Reopening the input stream restarts reading at offset 0; the output stream keeps its position.
   */
  @Override
  public void begin() throws IOException {
    in.close();
    in = new DataInputStream(new FileInputStream(file));
  }

  @Override
  public boolean locate(byte[] keyBuffer) throws IOException, BufferOverflowException, SQLException {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  
}
