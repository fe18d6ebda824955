/*
 * Encodes query results for transport. An ArrayList whose elements are all Object[] rows is
 * written in a compact typed binary format behind a three-byte marker and then Base64-encoded,
 * while any other object goes through the inherited Java serialization. deserialize decodes the
 * Base64 text and chooses the path by checking its first three bytes for the marker. The format is
 * the marker, an int row count, a two-byte column count taken from the first row, then for each
 * value a type byte and its payload.
 */
package de.welmevan.jdbcserver.jdbccomm.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.NotImplementedException;

public class SerializeTransportable extends SimpleTransportable {

    /**
     * Type byte written before each value; the null code carries no payload.
     */
    private static final byte TYPE_NULL = 0;
    private static final byte TYPE_BYTE = 1;
    private static final byte TYPE_STRING = 2;
    private static final byte TYPE_NUMBER = 3;
    private static final byte TYPE_TIMESTAMP = 4;
    /**
     * A Java serialization stream starts with the bytes 0xAC 0xED, so inherited output never
     * begins with this marker and deserialize can tell the two formats apart.
     */
    private static final byte MARKER_BYTES[] = new byte[]{(byte) 'w', (byte) '2', (byte) 0x12};
    private ByteArrayOutputStream byteArrayOutputStream;

    public SerializeTransportable() throws IOException {
        byteArrayOutputStream = new ByteArrayOutputStream();
    }

    @Override
    public String serialize(Serializable data) throws IOException {
        // only a list of rows (Object[]) takes this format; a list of records (byte[]) goes the plain way
        if (data instanceof ArrayList && ((ArrayList<?>) data).stream().allMatch(Object[].class::isInstance)) {
            @SuppressWarnings("unchecked")
            ArrayList<Object[]> dataList = (ArrayList<Object[]>) data;
            // what an earlier call left behind when it threw must not lead this output
            byteArrayOutputStream.reset();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            //marker
            dataOutputStream.write(MARKER_BYTES);
            // Each column's type is fixed by the first non-null value met in it; later values in
            // that column are cast to that type, so a value of another class there fails with
            // ClassCastException.
            Byte typeMap[] = null;
            dataOutputStream.writeInt(dataList.size());
            boolean first = true;
            for (Object[] objectArray : dataList) {
                // The type map and the column count both come from the first row, and the reader
                // applies that count to every row, so all rows must have the first row's length.
                if (typeMap == null) {
                    typeMap = new Byte[objectArray.length];
                }
                if (first) {
                    dataOutputStream.writeShort(objectArray.length);
                    first = false;
                }
                int column = 0;
                for (Object value : objectArray) {
                    // A null writes only its type byte and does not fix the column's type, so a
                    // column that is null in the first rows takes its type from its first non-null
                    // value.
                    if (value == null) {
                        dataOutputStream.writeByte(TYPE_NULL);
                    } else {
                        Byte type = typeMap[column];
                        if (type == null) {
                            // Only these four classes are supported; any other class, such as
                            // Integer, raises NotImplementedException.
                            if (value instanceof byte[]) {
                                type = TYPE_BYTE;
                            } else if (value instanceof String) {
                                type = TYPE_STRING;
                            } else if (value instanceof BigDecimal) {
                                type = TYPE_NUMBER;
                            } else if (value instanceof Timestamp) {
                                type = TYPE_TIMESTAMP;
                            } else {
                                throw new NotImplementedException("Type " + value.getClass().getName() + " not serializable");
                            }
                            typeMap[column] = type;
                        }
                        // type:1-byte array:2-string:3-number:4-timestamp
                        dataOutputStream.writeByte(type);
                        if (type == TYPE_BYTE) {
                            byte bytes[] = (byte[]) value;
                            writeLength(dataOutputStream, bytes.length);
                            dataOutputStream.write(bytes);
                        } else if (type == TYPE_STRING) {
                            byte bytes[] = ((String) value).getBytes(StandardCharsets.UTF_8);
                            writeLength(dataOutputStream, bytes.length);
                            dataOutputStream.write(bytes);
                        } else if (type == TYPE_NUMBER) {
                            // Writes the scale in two bytes, then the unscaled value as two's
                            // complement bytes. Example: 12.34 gives scale 2 and unscaled 1234,
                            // written as length 2 and the bytes 0x04 0xD2.
                            BigDecimal bd = (BigDecimal) value;
                            dataOutputStream.writeShort(bd.scale());
                            BigInteger unscaledValue = bd.unscaledValue();
                            byte[] intBytes = unscaledValue.toByteArray();
                            writeLength(dataOutputStream, intBytes.length);
                            dataOutputStream.write(intBytes);
                        } else if (type == TYPE_TIMESTAMP) {
                            // Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form that
                            // Timestamp.valueOf parses on the reading side.
                            byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
                            writeLength(dataOutputStream, bytes.length);
                            dataOutputStream.write(bytes);
                        } else {
                            throw new NotImplementedException("Type " + value.getClass().getName() + " not serializable");
                        }
                    }
                    column++;
                }
            }
            dataOutputStream.flush();
            String returnValue = Base64.encodeBase64String(byteArrayOutputStream.toByteArray());
            // Emptied right after the bytes are copied out, so the buffer holds none of this
            // result between calls.
            byteArrayOutputStream.reset();
            return returnValue;
        }
        // Any other object, including a list with even one element that is not an Object[], goes
        // through Java serialization and Base64.
        return super.serialize(data);
    }

    /** Writes a value's length in two bytes, read back unsigned; a longer value does not fit the format. */
    private static void writeLength(DataOutputStream dataOutputStream, int length) throws IOException {
        if (length > 0xFFFF) {
            throw new IOException("A value of " + length + " bytes is longer than the 65535 bytes the format can carry");
        }
        dataOutputStream.writeShort(length);
    }

    @Override
    public Serializable deserialize(String data) throws IOException {
        byte bytes[] = Base64.decodeBase64(data);

        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
        // as long as the longest value the two length bytes can announce
        byte buffer[] = new byte[0xFFFF];
        // Reading the three marker bytes throws EOFException when the decoded data is shorter than
        // the marker.
        byte marker0 = dataInputStream.readByte();
        byte marker1 = dataInputStream.readByte();
        byte marker2 = dataInputStream.readByte();

        if ((marker0 == MARKER_BYTES[0]) && (marker1 == MARKER_BYTES[1]) && (marker2 == MARKER_BYTES[2])) {
            ArrayList<Object[]> dataList = new ArrayList<>();
            int numberOfListElements = dataInputStream.readInt();
            int column;
            int row;
            byte type;
            // Stays -1 until the column count is read before the first row; with zero rows it is
            // never read, matching the writer.
            int numberOfColumns = -1;
            for (row = 0; row < numberOfListElements; row++) {
                if (numberOfColumns == -1) {
                    numberOfColumns = dataInputStream.readShort();
                }
                Object dataArray[] = new Object[numberOfColumns];
                for (column = 0; column < numberOfColumns; column++) {
                    type = dataInputStream.readByte();
                    switch (type) {
                        case TYPE_NULL:
                            dataArray[column] = null;
                            break;
                        // Lengths are read unsigned to match writeLength, so a value of 32768 to
                        // 65535 bytes comes back at its real size.
                        case TYPE_BYTE: {
                            int length = dataInputStream.readUnsignedShort();
                            byte typeBytes[] = new byte[length];
                            dataInputStream.read(typeBytes);
                            dataArray[column] = typeBytes;
                        }
                        break;
                        case TYPE_STRING: {
                            int length = dataInputStream.readUnsignedShort();
                            // Strings, numbers and timestamps are read into the shared buffer and
                            // then copied out at their exact length, while byte arrays get an
                            // array of their own.
                            dataInputStream.read(buffer, 0, length);
                            String string = new String(Arrays.copyOfRange(buffer, 0, length), StandardCharsets.UTF_8);
                            dataArray[column] = string;
                        }
                        break;
                        case TYPE_NUMBER: {
                            // The scale is read signed, as writeShort wrote it, so a negative
                            // scale such as -2 for 1.2E+3 comes back intact.
                            int scale = dataInputStream.readShort();
                            int length = dataInputStream.readUnsignedShort();
                            dataInputStream.read(buffer, 0, length);
                            BigInteger bigInteger = new BigInteger(Arrays.copyOfRange(buffer, 0, length));
                            dataArray[column] = new BigDecimal(bigInteger,scale);
                        }
                        break;
                        case TYPE_TIMESTAMP: {
                            int length = dataInputStream.readUnsignedShort();
                            dataInputStream.read(buffer, 0, length);
                            dataArray[column] = Timestamp.valueOf(new String(Arrays.copyOfRange(buffer, 0, length), StandardCharsets.UTF_8));
                        }
                        break;
                        // An unknown type byte after a matching marker stops reading, with the row
                        // and column named in the message.
                        default:
                            throw new NotImplementedException("Unknown deserialize type: " + type + " in row: " + row + ", column: " + column);
                    }
                }
                dataList.add(dataArray);
            }
            return dataList;
        } else {
            // Without the marker, the whole string goes to the inherited reader, which decodes the
            // Base64 again and reads it through the class filter.
            return super.deserialize(data);
        }
    }
}
