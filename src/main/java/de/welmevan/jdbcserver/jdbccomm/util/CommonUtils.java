/*
 * Reads and writes length-prefixed messages: a four-byte big-endian byte count followed by that
 * many UTF-8 bytes. Also checks whether the JVM runs on z/OS and maps reply status text to
 * Constants.Status.
 */
package de.welmevan.jdbcserver.jdbccomm.util;

import de.welmevan.jdbcserver.jdbccomm.Constants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jdom2.Element;

public class CommonUtils {

    private static final String OS_NAME = "z/OS";

    public static boolean isZos() {
        return OS_NAME.equalsIgnoreCase(System.getProperty("os.name"));
    }

    public static String readUTF(DataInputStream in) throws IOException {

        byte[] data = read(in);
        
        return new String(data, StandardCharsets.UTF_8);
    }
    
    public static byte[] read(DataInputStream in) throws IOException {

        int length = in.readInt();

        // A negative count cannot be a payload size, so the stream is treated as out of step; one
        // specific value gets its own message.
        if (length < 0) {
            if (length == -720899) //Telnet exit.
                throw new IOException("Connection closed by Telnet client");
            throw new IOException("Incorrect protocol or synchronization error)");
        }

        byte[] data = new byte[length];
        // readFully blocks until every byte arrives or throws EOFException; a count of zero gives
        // an empty array.
        in.readFully(data);

        return data;
    }

    public static void writeUTF(DataOutputStream out, byte[] dataInUTF8)
            throws IOException {

        // The prefix counts bytes, not characters: "é" is sent as 2 followed by two bytes.
        out.writeInt(dataInUTF8.length);
        out.write(dataInUTF8);
    }

    public static void writeUTF(DataOutputStream out, String s) throws IOException {

        writeUTF(out, s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Matching is case-sensitive, so any other text, "OK" included, maps to UNKNOWN. The status
     * attribute must be present.
     */
    public static Constants.Status getStatus(Element replyElement) {
        String status = replyElement.getAttributeValue("status");
        
        if (status.equals("ok")) {
            return Constants.Status.OK;
        } else if (status.equals("exception")) {
            return Constants.Status.EXCEPTION;
        } else if (status.equals("invalid")) {
            return Constants.Status.INVALID;
        } else {
            return Constants.Status.UNKNOWN;
        }
    }
}
