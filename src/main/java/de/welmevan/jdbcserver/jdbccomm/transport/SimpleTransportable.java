package de.welmevan.jdbcserver.jdbccomm.transport;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.SerializationUtils;

public class SimpleTransportable<T extends Serializable> implements Transportable<T> {

	public String serialize(T data) throws IOException {
		byte[] byteData = SerializationUtils.serialize(data);
		return Base64.encodeBase64String(byteData);
	}
	public T deserialize(String data) throws IOException {
		byte[] byteData = Base64.decodeBase64(data);
		return SerializationUtils.deserialize(byteData);
	}

}
