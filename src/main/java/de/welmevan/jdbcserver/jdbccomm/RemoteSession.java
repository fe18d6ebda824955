/*
 * Opens a plain or TLS socket to the server, writes the protocol token, then authenticates by
 * sending an authenticate document built from the user and password. The product name and version
 * are read from the authentication reply. Each later exchange goes through send, which serializes
 * a document, writes it with CommonUtils.writeUTF, reads one reply, checks that its root is a
 * reply element and then returns, logs or throws according to the reply status. disconnect, also
 * reached through close, releases the streams and the socket.
 */
package de.welmevan.jdbcserver.jdbccomm;

import de.welmevan.jdbcserver.jdbccomm.transport.OptimizedXmlSerializer;
import de.welmevan.jdbcserver.jdbccomm.util.CommonUtils;
import de.welmevan.jdbcserver.jdbccomm.util.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class RemoteSession implements Closeable {

    protected final String server;

    protected final int port;

    protected Socket socket;

    protected DataInputStream dataInputStream;

    protected DataOutputStream dataOutputStream;

    protected String databaseProductName = null;

    protected String databaseProductVersion = null;

    /**
     * Each session has its own serializer, and it is used only inside the synchronized send
     * methods, so its calls never overlap within one session.
     */
    OptimizedXmlSerializer serializer = new OptimizedXmlSerializer();

    /**
     * Connects, writes the token, then authenticates; an authentication failure surfaces as the
     * exception thrown by send, after the streams and socket are closed.
     */
    protected RemoteSession(final String server, final int port, final String user, final String password,
            final boolean encrypted) throws Exception {
        this.server = server;
        this.port = port;
        // With encrypted set, the JVM's default SSL socket factory is used, so certificate trust
        // comes from the default JVM configuration, and the certificate must name the server as
        // it is given here.
        SocketFactory factory = encrypted ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
        // createSocket(server, port) connects immediately, so a network failure throws here,
        // before the try block, while there is still nothing to close.
        socket = factory.createSocket(server, port);
        Element result;
        try {
            if (socket instanceof SSLSocket) {
                SSLParameters parameters = ((SSLSocket) socket).getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) socket).setSSLParameters(parameters);
            }
            dataOutputStream = new DataOutputStream(socket.getOutputStream());
            dataInputStream = new DataInputStream(socket.getInputStream());
            // Handshake: protocol token first, then the authentication request
            dataOutputStream.writeBytes(Constants.COMMUNICATION_TOKEN);
            Element root = new Element(Constants.ELEMENT_AUTHENTICATE);
            root.setAttribute(Constants.ATTRIBUTE_USER, user);
            root.setAttribute(Constants.ATTRIBUTE_PASSWORD, password);
            Document doc = new Document(root);
            // result holds the first child of an OK reply, or null when that reply has no child or
            // when the status is INVALID or UNKNOWN.
            result = send(doc);
        } catch (Exception ex) {
            disconnect();
            throw ex;
        }
        // Both product fields stay null unless the authentication reply carries them, and they are
        // set only here.
        if (result != null) {
            Attribute attribute = result.getAttribute(Constants.ELEMENT_DATABASE_PRODUCT_NAME);
            if (attribute != null) {
                databaseProductName = attribute.getValue();
            }
            attribute = result.getAttribute(Constants.ELEMENT_DATABASE_PRODUCT_VERSION);
            if (attribute != null) {
                databaseProductVersion = attribute.getValue();
            }
        }
    }

    public static RemoteSession connect(final String server, final int port, final String user, final String password,
            final boolean encrypted) throws Exception {
        return new RemoteSession(server, port, user, password, encrypted);
    }

    public String getDatabaseProductName() {
        return databaseProductName;
    }

    public String getDatabaseProductVersion() {
        return databaseProductVersion;
    }

    @Override
    public void close() throws IOException {
        disconnect();
    }

    /**
     * JDOM rejects an element that already has a parent, so the element passed here must be
     * detached. This overload locks the same instance monitor as the Document overload it calls.
     */
    public final synchronized Element send(final Element e) throws Exception {
        return send(new Document(e));
    }

    /**
     * Each request and its reply are handled as one exchange under the instance lock, so threads
     * sharing a session cannot interleave their writes or take each other's replies.
     */
    public final synchronized Element send(final Document doc) throws Exception {
        final byte[] bytes = serializer.serializeXml(doc);
        CommonUtils.writeUTF(dataOutputStream, bytes);
        // This read blocks until the peer's reply arrives. IOExceptions from this read and from
        // the write above lie outside the try block, so they propagate unchanged.
        byte[] replyXml = CommonUtils.read(dataInputStream);
        try {
            final Document receivedDoc = serializer.deserializeXml(replyXml);
            final Element root = receivedDoc.getRootElement();
            // The pretty-printed reply is built only when FINEST logging is enabled, so normal
            // logging pays no extra serialization cost.
            if (Logger.getLogger(RemoteSession.class.getName()).isLoggable(Level.FINEST)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                new XMLOutputter(Format.getPrettyFormat()).output(root, out);
                Logger.getLogger(RemoteSession.class.getName()).log(Level.FINEST,
                        out.toString(StandardCharsets.UTF_8.displayName()));
            }
            if (!root.getName().equals(Constants.ELEMENT_REPLY)) {
                throw new RuntimeException("The reply element " + root.getName() + " is unexpected");
            }
            // OK returns the first child, or null for an empty reply. INVALID logs the request's
            // root name and falls through to return null. EXCEPTION rebuilds the peer's exception
            // and throws it. UNKNOWN matches no case and also ends in null.
            switch (CommonUtils.getStatus(root)) {
                case OK:
                    return root.getChildren().isEmpty() ? null : root.getChildren().get(0);
                case INVALID:
                    Logger.getLogger(RemoteSession.class.getName()).log(Level.SEVERE, "Invalid command received: {0}", doc.getRootElement().getName());
                    break;
                case EXCEPTION:
                    throw XmlUtils.createException(root.getChild(Constants.ELEMENT_EXCEPTION));
            }
        } catch (JDOMException ex) {
            Logger.getLogger(getClass().getName()).log(Level.INFO, "send: ex", ex);
            throw new RuntimeException(ex);
        }
        return null;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Closes the input stream, then the output stream, then the socket, ignoring IOExceptions and
     * setting each field to null. Repeated calls, including those through close, therefore do
     * nothing after the first. send requires a live connection.
     */
    public void disconnect() {
        if (dataInputStream != null) {
            try {
                dataInputStream.close();
            } catch (IOException ex) {
            }
            dataInputStream = null;
        }
        if (dataOutputStream != null) {
            try {
                dataOutputStream.close();
            } catch (IOException ex) {
            }
            dataOutputStream = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
            }
            socket = null;
        }
    }

}
