/*
 * Converts an object to text by Java serialization and Base64, and back. Reading passes through
 * readObject, which CompressTransportable also calls and SerializeTransportable inherits, so one
 * class filter governs every Java-serialized read in these transports.
 */
package de.welmevan.jdbcserver.jdbccomm.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;

public class SimpleTransportable<T extends Serializable> implements Transportable<T> {

	/** The classes the transported lists and their row values are made of; any other class is refused. */
	static final ObjectInputFilter ALLOWED_CLASSES = ObjectInputFilter.Config.createFilter(
			"java.util.ArrayList;java.lang.Object;java.lang.String;java.lang.Number;java.lang.Boolean;java.lang.Byte;"
			+ "java.lang.Short;java.lang.Integer;java.lang.Long;java.lang.Float;java.lang.Double;java.math.BigDecimal;"
			+ "java.math.BigInteger;java.util.Date;java.sql.Date;java.sql.Time;java.sql.Timestamp;"
			+ "de.welmevan.jdbcserver.jdbccomm.util.ComparableByteArray;!*");

	public String serialize(T data) throws IOException {
		byte[] byteData = SerializationUtils.serialize(data);
		return Base64.encodeBase64String(byteData);
	}
	public T deserialize(String data) throws IOException {
		byte[] byteData = Base64.decodeBase64(data);
		return readObject(new ByteArrayInputStream(byteData));
	}

	/** Reads one object as SerializationUtils.deserialize does, but only of the allowed classes. */
	@SuppressWarnings("unchecked")
	static <T> T readObject(InputStream in) {
		// The filter is set before the first readObject, as ObjectInputStream requires, and
		// try-with-resources closes the stream together with the input under it.
		try (ObjectInputStream objectInputStream = new ObjectInputStream(in)) {
			objectInputStream.setObjectInputFilter(ALLOWED_CLASSES);
			return (T) objectInputStream.readObject();
		} catch (ClassNotFoundException | IOException ex) {
			throw new SerializationException(ex);
		}
	}

}
