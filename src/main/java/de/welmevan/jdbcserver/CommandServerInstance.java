/*
 * Serves one client connection on its own thread. It first waits for a fixed communication token,
 * then reads one length-framed command that must be an authenticate element, checks the
 * credentials and replies with server metadata. After that it loops, reading commands until a read
 * fails. Each command is parsed into XML and offered to the ServerCommandProvider services found
 * by ServiceLoader, and the result, an exception or an invalid status is sent back as a reply
 * element. The connection identifier and the logged-in credentials are shared by every command,
 * and the identifier's scratch pad data is cleaned up when the loop ends.
 */
package de.welmevan.jdbcserver;

import de.welmevan.jdbcserver.command.ServerCommand;
import de.welmevan.jdbcserver.command.ServerCommandProvider;
import de.welmevan.jdbcserver.command.UniqueConnectionIdentifier;
import de.welmevan.jdbcserver.jdbccomm.Constants;
import de.welmevan.jdbcserver.jdbccomm.transport.OptimizedXmlSerializer;
import de.welmevan.jdbcserver.jdbccomm.util.CommonUtils;
import de.welmevan.jdbcserver.jdbccomm.util.XmlUtils;
import de.welmevan.jdbcserver.jdbccommons.struct.PermissionManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.digest.DigestUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

public class CommandServerInstance implements Runnable {

	/**
	 * Set once reading fails or the client goes away; go() loops until it is true.
	 */
	private boolean endOfSession = false;
	private Socket socket;
	private DataInputStream dataInputStream = null;
	private DataOutputStream dataOutputStream = null;
    private String authorizedUser = null;
    private String authorizedPassword = null;
    
	private UniqueConnectionIdentifier uniqueConnectionId;
	private OptimizedXmlSerializer serializer = new OptimizedXmlSerializer();
	/**
	 * Static lock so that concurrent constructors never hand out the same connection number.
	 */
	private static final Object synchronizer = new Object();
	/**
	 * Next connection number, incremented under the lock: the first three connections get 1, 2 and
	 * 3.
	 */
	private static Integer lastConnectionId = 1;

	/**
	 * If getting a socket stream fails, the error is only logged, so the streams and the
	 * identifier may stay null.
	 */
	public CommandServerInstance(Socket socket) {
		try {
			this.socket = socket;
			dataInputStream = new DataInputStream(socket.getInputStream());
			dataOutputStream = new DataOutputStream(socket.getOutputStream());
			// A read timeout of Integer.MAX_VALUE milliseconds (about 24.8 days) lets reads wait
			// for the next command; the token wait is bounded separately.
			this.socket.setSoTimeout(Integer.MAX_VALUE);
			// Disables Nagle's algorithm so small replies go out at once.
			this.socket.setTcpNoDelay(true);
			synchronized (synchronizer) {
				uniqueConnectionId = new UniqueConnectionIdentifier(lastConnectionId++);
			}
		} catch (IOException ex) {
			Logger.getLogger(CommandServerInstance.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

    /**
     * Logs in through the JAAS entry "jdbc-server" with the authenticate element's user and
     * password, keeping both in fields for later commands; a failed login throws LoginException,
     * which run turns into an exception reply.
     */
    private Subject authenticate(Element root) throws LoginException {
        authorizedUser =  root.getAttributeValue("user");
        authorizedPassword =  root.getAttributeValue("password");

        LoginContext lc = new LoginContext("jdbc-server", new AuthenticationHandler(authorizedUser, authorizedPassword));
        lc.login();
        Logger.getLogger(CommandServerInstance.class.getName()).log(Level.INFO, "User {0} logged in", authorizedUser);
        return lc.getSubject();
    }

	private void processCommand(byte[] commandXml) {
		Exception exception = null;
		ServerCommand r = null;
		Element replyElement = null;
		try {
			Document doc = toXML(commandXml);
			ServiceLoader<ServerCommandProvider> serviceLoader = ServiceLoader.load(ServerCommandProvider.class);
			Iterator<ServerCommandProvider> iterator = serviceLoader.iterator();
			// The search stops at the first command that returns a non-null element; a provider
			// that accepts but returns null lets later providers try.
			while (iterator.hasNext() && replyElement == null) {
				ServerCommandProvider serverCommandProvider = iterator.next();
				if (serverCommandProvider.canHandleCommand(doc)) {
					r = serverCommandProvider.newInstance(uniqueConnectionId, doc);
					r.setUser(authorizedUser);
					r.setPassword(authorizedPassword);
					replyElement = r.execute();
				}
			}
		} catch (SQLException ex) {
			// SQL errors are logged at INFO with the message only, while everything else is logged
			// SEVERE with its trace; both end in an exception reply.
			Logger.getLogger(CommandServerInstance.class.getName()).log(Level.INFO, ex.getMessage());
			exception = ex;
		} catch (Exception ex) {
			Logger.getLogger(CommandServerInstance.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
			exception = ex;
		}
		Element root = null;
		// An exception wins over an empty result: a failure means exception, no result means
		// invalid, otherwise ok.
		if (exception != null) {
			root = createExceptionReplyElement(r, exception);
		} else if (replyElement == null) {
			root = createInvalidCommandReplyElement();
		} else {
			root = createSuccessReplyElement(replyElement);
		}
		sendReply(root);
	}

	private Element createInvalidCommandReplyElement() {
		Element root = new Element("reply");
		root.setAttribute("time", Server.formatTimestamp(new Date(System.currentTimeMillis())));
		root.setAttribute("status", "invalid");
		return root;
	}

	private Element createSuccessReplyElement(Element replyElement) {
        Element root = new Element("reply");
    	root.setAttribute("time", Server.formatTimestamp(new Date(System.currentTimeMillis())));
    	root.setAttribute("status", "ok");
		if (replyElement != null)
			root.addContent(replyElement);
		return root;
	}

	private Element createExceptionReplyElement(ServerCommand r, Exception exception) {

		Element root = new Element("reply");
    	root.setAttribute("time", Server.formatTimestamp(new Date(System.currentTimeMillis())));
		root.setAttribute("status", "exception");
		// The uuid is present only if the command object was created before the failure; an XML
		// parse error leaves r null.
		if (r != null)
			root.setAttribute("uuid", r.getUuid().toString());
		root.addContent(XmlUtils.createExceptionElement(exception));
		return root;
	}

	/**
	 * I/O errors are only printed, so a broken connection shows up on the next read in go();
	 * serialization errors are logged and rethrown.
	 */
	private void sendReply(Element root) {
		try {
			byte[] bytes = serializer.serializeXml(new Document(root));
			Logger.getLogger(CommandServerInstance.class.getName()).log(Level.FINER, "Send reply with {0} bytes", bytes.length);
			// The full reply text is built only when FINEST is enabled.
			if (Logger.getLogger(CommandServerInstance.class.getName()).isLoggable(Level.FINEST)) {
				Logger.getLogger(CommandServerInstance.class.getName()).log(Level.FINEST, new String(bytes, StandardCharsets.UTF_8));
			}
			CommonUtils.writeUTF(dataOutputStream, bytes);
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (RuntimeException ex) {
			Logger.getLogger(CommandServerInstance.class.getName()).log(Level.SEVERE, "Unable to serialize reply", ex);
			throw ex;
		}

	}

	private Document toXML(byte[] commandXml) throws IOException, JDOMException {
		try {
			return serializer.deserializeXml(commandXml);
		} catch (RuntimeException ex) {
			Logger.getLogger(CommandServerInstance.class.getName()).log(Level.SEVERE, "Unable to deserialize command", ex);
			throw ex;
		}
	}
	
	@Override
	public void run() {

		try {
			byte[] command;
			try {
				validateCommunicationToken();
				command = CommonUtils.read(dataInputStream);
				if (command.length == 0) {
					throw new IOException("Incorrect protocol");
				}
			} catch (IOException ex) {
				Logger.getLogger(CommandServerInstance.class.getName()).log(Level.FINE, "The client has terminated the session before authenticating" + ( ex.getMessage() == null ? "" : " (" + ex.getMessage() + ")"));
				endOfSession = true;
				socket.close();
				// The socket is already closed here, so the final close below is skipped.
				return;
			}

			// The first command must authenticate the client
			Element root = toXML(command).getRootElement();
			// Any other root element ends the session with an exception reply.
			if (!root.getName().equals("authenticate"))
				throw new RuntimeException("Authentication is required first");
			
			Element metaInfoElement = new Element("metainfo");
			
			String serverName = String.format("UBS File Bridge Server on %s", System.getProperty("os.name"));
			String serverBuildDate = Server.getServerBuildDate();
			metaInfoElement.setAttribute("database-product-name", serverName);
			// The version falls back to fixed text when the build date is unknown.
			metaInfoElement.setAttribute("database-product-version", serverBuildDate == null ? "(unknown version)" : serverBuildDate);
			if (CommonUtils.isZos()) {
				// On z/OS the session runs under the authenticated subject
				Subject subject = authenticate(root);
				sendReply(createSuccessReplyElement(metaInfoElement));

				// go() runs inside Subject.doAs, so every command executes with the authenticated
				// subject attached.
				Subject.doAs(subject, new PrivilegedAction<Object>() {
					@Override
					public Object run() {
						go();
						return null;
					}
				});
			} else {
                authorizedUser =  root.getAttributeValue("user");
                authorizedPassword =  root.getAttributeValue("password");
                // Only the password is checked: its SHA-256 hex digest must equal the stored super
                // user password, and the user attribute is kept but not compared.
                if (!DigestUtils.sha256Hex(authorizedPassword).equals(PermissionManager.getDefault().getSuperUserPassword())) {
                    throw new RuntimeException("User/Password invalid");
                }
    			sendReply(createSuccessReplyElement(metaInfoElement));
				go();
			}
		} catch (Exception e) {
			Element root = createExceptionReplyElement(null, e);
			sendReply(root);
		}
		try {
			socket.close();
		} catch (IOException ex) {
			Logger.getLogger(CommandServerInstance.class.getName()).log(Level.SEVERE, null, ex);
		}

	}
	
	/**
	 * Reads the token on a single-thread executor so the wait is capped at 70 seconds despite the
	 * long socket timeout. The task returns its IOException as a value; rethrown here, the general
	 * handler wraps it in another IOException.
	 */
	private void validateCommunicationToken() throws IOException {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<IOException> future = executor.submit(() -> {
			try {
				// The buffer is sized from the token string's length, and readFully blocks until
				// that many bytes arrive or the stream ends.
				byte[] communicationTokenBuffer = new byte[Constants.COMMUNICATION_TOKEN.length()];
				try {
					dataInputStream.readFully(communicationTokenBuffer);
					String readCommunicationToken = new String(communicationTokenBuffer, "UTF-8");
					if (!readCommunicationToken.equals(Constants.COMMUNICATION_TOKEN)) {
						throwCommunicationTokenError(readCommunicationToken);
					}
				} catch (EOFException e) {
					throwCommunicationTokenError("<not enough bytes>");
				}
			} catch (IOException e) {
				return e;	
			}
			return null;
			
		});
		try {
			IOException throwable = future.get(70L, TimeUnit.SECONDS);
			if (throwable != null)
				throw throwable;
		} catch (TimeoutException e) {
			throwCommunicationTokenError("TimeoutException: " + e.getMessage());
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			// Interrupts the task if it is still running and lets the executor's thread end in
			// every case.
			executor.shutdownNow();
		}
	}

	/**
	 * The message goes to the client unframed, one byte per character through writeBytes, before
	 * the IOException ends the handshake.
	 */
	private void throwCommunicationTokenError(String readCommunicationToken) throws IOException {
		String message = "Invalid communication token: " + readCommunicationToken + ", expected token: " + Constants.COMMUNICATION_TOKEN;
		dataOutputStream.writeBytes(message);
		throw new IOException(message);
	}

	/**
	 * Reads one frame and processes it per pass. A closed or reset connection ends the session at
	 * INFO, and other I/O errors end it at SEVERE. The finally also runs when sendReply throws a
	 * RuntimeException.
	 */
	private void go() {
		try {
			while (!endOfSession) {
				byte[] commandXml = null;
				try {
					commandXml = CommonUtils.read(dataInputStream);
					processCommand(commandXml);
				} catch (SocketException | EOFException ex) {
					Logger.getLogger(CommandServerInstance.class.getName()).log(Level.INFO, "Client has closed connection");
					endOfSession  = true;
				} catch (IOException ex) {
					Logger.getLogger(CommandServerInstance.class.getName()).log(Level.SEVERE, null, ex);
					endOfSession  = true;
				}
			}
			Logger.getLogger(CommandServerInstance.class.getName()).log(Level.INFO, "Session ended normally");
		} finally {
			ScratchPadManager.getDefault().cleanup(uniqueConnectionId);
		}
	}

}
