/*
 * Turns a serializable object into text by Java serialization, gzip compression and Base64, and
 * reverses those steps to read it back. Reading goes through SimpleTransportable.readObject, so
 * only the classes it allows can come back. One output buffer is kept per instance and reused
 * across serialize calls.
 */
package de.welmevan.jdbcserver.jdbccomm.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.SerializationUtils;

public class CompressTransportable<T extends Serializable> implements Transportable<T> {

    private ByteArrayOutputStream byteArrayOutputStream;

    @Override
    public String serialize(T data) throws IOException {
        // Created on first use and emptied after each call, so every result holds only its own
        // gzip stream.
        if (byteArrayOutputStream == null) {
            byteArrayOutputStream = new ByteArrayOutputStream();
        }
        GZIPOutputStream zipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
        byte[] byteData = SerializationUtils.serialize(data);
        zipOutputStream.write(byteData);
        // finish writes the remaining compressed data and the gzip trailer without closing the
        // buffer, so the bytes taken next form a complete gzip stream.
        zipOutputStream.finish();
        byte[] compressedData = byteArrayOutputStream.toByteArray();
        String encodeBase64String = Base64.encodeBase64String(compressedData);
        byteArrayOutputStream.reset();
        // Rate example: 100 kb compressed to 25 kb is logged as 75 %.
        if (Logger.getLogger(CompressTransportable.class.getName()).isLoggable(Level.FINEST)) {
            Logger.getLogger(CompressTransportable.class.getName()).log(Level.FINEST,
                    "Compressed {0} kb to {1} kb. Compression rate is {2} %", new Object[]{(byteData.length / 1024.0),
                        compressedData.length / 1024.0, (100.0 - (((float)compressedData.length) * 100.0) / ((float)byteData.length))});
        }
        return encodeBase64String;
    }

    @Override
    public T deserialize(String data) throws IOException {
        byte[] byteData = Base64.decodeBase64(data);
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(byteData));
        return SimpleTransportable.readObject(in);
    }

}
