/*
 * Maps a transport type to its implementation: SIMPLE for plain Java serialization, COMPRESS for
 * gzip on top of it, and SERIAL for the typed row format. The element variant reads the type name
 * from the transportable attribute.
 */
package de.welmevan.jdbcserver.jdbccomm.transport;

import java.io.IOException;
import java.io.Serializable;

import org.jdom2.Element;

public class TransportableFactory {

    public static enum TransportType {
        SIMPLE, COMPRESS, SERIAL
    }

    public static <T extends Serializable> Transportable<T> createTransportable(TransportType type, Class<T> clazz) {
        switch (type) {
            case SIMPLE:
                return new SimpleTransportable<T>();
            case COMPRESS:
                return new CompressTransportable<T>();
            case SERIAL:
                try {
                    return new SerializeTransportable();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            default:
                throw new AssertionError("Unknown transport type: " + type);
        }
    }

    public static <T extends Serializable> Transportable<T> createTransportable(Element e, Class<T> clazz) {
        String value = e.getAttributeValue("transportable");
        // A missing attribute means SIMPLE. A value that names no TransportType makes valueOf
        // throw IllegalArgumentException, and the name must match the constant's case exactly.
        return createTransportable(value != null ? TransportType.valueOf(value) : TransportType.SIMPLE, clazz);
    }

}
