package de.welmevan.jdbcserver.jdbccomm.transport;

import java.io.IOException;
import java.io.Serializable;

/**
 * Output of one implementation is not in general readable by another, so both ends need the same
 * transport type.
 */
public interface Transportable<T extends Serializable> {
    /**
     * specifies how to serialize to a String
     *
     * @param data is the type to be serialized
     * @return is the serialized content
     */
    public String serialize(T data) throws IOException;

    /**
     * 
     * @param data is serialized string
     * @return deserialized object
     */
    public T deserialize(String data) throws IOException;

}
