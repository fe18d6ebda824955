/*
 * Writes a file of four length-prefixed EBCDIC records and reads it back through a remote file
 * opened with a COBOL-derived layout. Each record is split into field values. The second item
 * carries a script condition that drops records whose name starts with 'A'. The same file opened
 * again in RAW record format returns the unparsed bytes of the first record.
 */
package de.welmevan.jdbcserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.welmevan.jdbcserver.jdbccomm.RecordFormat;
import de.welmevan.jdbcserver.jdbccomm.struct.AbstractItem;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;
import de.welmevan.jdbcserver.jdbccommons.RemoteFile;
import de.welmevan.jdbcserver.jdbccommons.RemoteFileSession;
import de.welmevan.jdbcserver.jdbccommons.cobol.CobolParser;
import de.welmevan.jdbcserver.jdbccommons.struct.PermissionManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A file opened with a layout is read as field values, filtered by the items' script conditions.
 */
class FileObjectReadTest
{
  /**
   * Both the record bytes and the layout's string encoding use this code page.
   */
  private static final Charset EBCDIC = Charset.forName("IBM-37");

  @TempDir
  Path dir;

  @Test
  void objectReadSplitsRecordsAndPassesOnlyThoseTheConditionsAccept() throws Exception
  {
    Path data = dir.resolve("names.vsam");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (String record : new String[] {"AAAA01", "BBBB02", "AAAA03", "CCCC04"})
    {
      // Each record is preceded by its length as a four-byte int, six here.
      out.writeInt(6);
      out.write(record.getBytes(EBCDIC));
    }
    Files.write(data, bytes.toByteArray());

    // The copybook describes four characters of name and two zoned digits, which together make the
    // six bytes of each record.
    TablespaceLayout layout = new CobolParser().parse("       01  REC.\n           05  NAME  PIC X(4).\n           05  NO    PIC 9(2).\n", false);
    layout.setDefaultStringEncoding("IBM-37");
    ((AbstractItem) layout.getAllItems().get(1)).setCondition("return valueOf.get('rec.name').charAt(0) != 'A';");

    try (LocalServer server = new LocalServer())
    {
      // This first connection waits until the listener is up, so the file session below can
      // connect at once.
      server.connect(LocalServer.PASSWORD).close();
      try (RemoteFileSession s = RemoteFileSession.connect("localhost", server.port, PermissionManager.getDefault().getSuperUser(), LocalServer.PASSWORD))
      {
        List<String> read = new ArrayList<>();
        // one record per READ: a batch whose only record is dropped must not end the reading
        try (RemoteFile f = s.createFile(data.toString(), "rb,type=record", layout))
        {
          for (Object[] record; (record = f.readRecord()) != null; )
          {
            read.add(Arrays.toString(record));
          }
        }
        // AAAA01 and AAAA03 are dropped. The zoned "02" and "04" come back as the numbers 2 and 4.
        assertEquals(List.of("[BBBB, 2]", "[CCCC, 4]"), read);

        try (RemoteFile f = s.createFile(data.toString(), "rb,type=record", layout))
        {
          // RAW skips the layout, and one read returns one record: six bytes, although the buffer
          // holds ten.
          f.setRecordFormat(RecordFormat.RAW);
          byte[] buf = new byte[10];
          assertEquals(6, f.read(buf));
          assertArrayEquals("AAAA01".getBytes(EBCDIC), Arrays.copyOf(buf, 6));
        }
      }
    }
  }
}
