/*
 * Round-trips values through the transport formats and the XML helpers. The first test sends one
 * row of mixed JDBC types through the simple and the compressed transport. It then passes long
 * values and plain byte records through the compact serialized format, and checks that a refused
 * row does not corrupt the next list. The second test checks that null timestamps survive the
 * table definition XML. It also checks that an exception reply naming a class the client cannot
 * load is rebuilt with its message and a local stack trace.
 */
package de.welmevan.jdbcserver.jdbccomm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.transport.CompressTransportable;
import de.welmevan.jdbcserver.jdbccomm.transport.SerializeTransportable;
import de.welmevan.jdbcserver.jdbccomm.transport.SimpleTransportable;
import de.welmevan.jdbcserver.jdbccomm.transport.Transportable;
import de.welmevan.jdbcserver.jdbccomm.util.ClientSerializer;
import de.welmevan.jdbcserver.jdbccomm.util.ComparableByteArray;
import de.welmevan.jdbcserver.jdbccomm.util.XmlUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

/**
 * Row lists, table definitions and exception replies as they go over the wire and are read back.
 */
class TransportTest
{
  /**
   * Returns a resizable ArrayList, the list type the tests cast deserialized results to.
   */
  private static ArrayList<Object[]> rows(Object[]... rows)
  {
    return new ArrayList<>(Arrays.asList(rows));
  }

  @Test
  @SuppressWarnings({"unchecked", "rawtypes"})
  void rowListsReadBackAsTheyWereSent() throws Exception
  {
    // One value of each kind, ending with null, so a value that comes back changed shows up in the
    // text comparison below.
    ArrayList<Object[]> sent = rows(new Object[] {"A", new BigDecimal("-2.50"), Timestamp.valueOf("2024-01-02 03:04:05.6"),
      Date.valueOf("2024-01-02"), Time.valueOf("03:04:05"), new byte[] {1, 2}, new ComparableByteArray(new byte[] {3}), true, 7, null});
    for (Transportable t : new Transportable[] {new SimpleTransportable(), new CompressTransportable()})
    {
      ArrayList<Object[]> read = (ArrayList<Object[]>) t.deserialize(t.serialize(sent));
      // The rows are compared as text because arrays in them, such as the byte[], have no value
      // equality, while deepToString prints their contents.
      assertEquals(Arrays.deepToString(sent.get(0)), Arrays.deepToString(read.get(0)));
      ArrayList<Object> other = new ArrayList<>(Arrays.asList(new HashMap<String, String>()));
      // A list that holds a map instead of rows must fail with a RuntimeException in serialize or
      // deserialize, for both transports.
      assertThrows(RuntimeException.class, () -> t.deserialize(t.serialize(other)));
    }

    // values longer than 4096 and 32767 bytes in the compact format
    char[] text = new char[40000];
    Arrays.fill(text, 'x');
    // The 40000-char string and the 40000-byte array pass both length limits named above; 1E+10000
    // plus one has an unscaled value of 10001 digits at scale 0.
    ArrayList<Object[]> large = rows(new Object[] {new String(text), new byte[40000], new BigDecimal("1E+10000").add(BigDecimal.ONE)});
    SerializeTransportable serial = new SerializeTransportable();
    Object[] read = ((ArrayList<Object[]>) serial.deserialize(serial.serialize(large))).get(0);
    assertEquals(large.get(0)[0], read[0]);
    assertArrayEquals((byte[]) large.get(0)[1], (byte[]) read[1]);
    // BigDecimal equals also compares the scale, so the value must come back with scale 0, not
    // merely equal in value.
    assertEquals(large.get(0)[2], read[2]);
    // A list of byte[] records, rather than rows, also round-trips in this format.
    ArrayList<byte[]> records = new ArrayList<>(Arrays.asList(new byte[] {1, 2}));
    assertArrayEquals(records.get(0), ((ArrayList<byte[]>) serial.deserialize(serial.serialize(records))).get(0));

    // a row the format refuses leaves nothing behind for the next list
    assertThrows(RuntimeException.class, () -> serial.serialize(rows(new Object[] {"A", new HashMap<>()})));
    // The same instance failed on row A just above, so the list it now produces must hold only row
    // B; any leftover of row A would appear here.
    assertEquals("[[B]]", Arrays.deepToString(((ArrayList<Object[]>) serial.deserialize(serial.serialize(rows(new Object[] {"B"})))).toArray()));
  }

  @Test
  void definitionsAndExceptionRepliesReadBack() throws Exception
  {
    TableDefinition table = new TableDefinition("APP", "T");
    // Both timestamps are set to null so the XML has to carry their absence rather than some
    // default time.
    table.setCreatedTimestamp(null);
    table.setAlteredTimestamp(null);
    TableDefinition read = ClientSerializer.tableDefinitionFromXML(ClientSerializer.toXML(table));
    assertNull(read.getCreatedTimestamp());
    assertNull(read.getAlteredTimestamp());

    Element reply = XmlUtils.createExceptionElement(new IllegalStateException("the file is gone"));
    // The class attribute now names a class that is not on the test's class path, so
    // createException must still give back something carrying the message.
    reply.setAttribute("class", "com.example.ServerOnlyException");
    Exception rebuilt = XmlUtils.createException(reply);
    assertTrue(rebuilt.getMessage().contains("the file is gone"), rebuilt.getMessage());
    // The first frame must be this test, the caller of createException, and not a frame inside
    // XmlUtils.
    assertEquals(TransportTest.class.getName(), rebuilt.getStackTrace()[0].getClassName());
  }
}
