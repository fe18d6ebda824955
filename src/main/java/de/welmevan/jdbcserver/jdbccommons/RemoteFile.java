package de.welmevan.jdbcserver.jdbccommons;

import de.welmevan.jdbcserver.jdbccomm.Constants;
import de.welmevan.jdbcserver.jdbccomm.RecordFormat;
import de.welmevan.jdbcserver.jdbccomm.RemoteSession;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;
import de.welmevan.jdbcserver.jdbccomm.transport.Transportable;
import de.welmevan.jdbcserver.jdbccomm.transport.TransportableFactory;
import de.welmevan.jdbcserver.jdbccomm.util.ClientSerializer;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * This class represents a VSAM file.
 *
 */
public class RemoteFile implements Closeable {

    /**
     * A handle on one remote file; every request after open refers to it by the file id the server
     * returned.
     */
    private final String path;
    private final String openMode;
    private final RemoteSession session;
    private UUID fileID;
    /**
     * The number of records asked for per READ; it is read at each fetch, so a change takes effect
     * on the next server round trip.
     */
    private int recordBufferSize = 1;
    private TablespaceLayout descriptor;
    private TransportableFactory.TransportType transportType = TransportableFactory.TransportType.COMPRESS;
    private Transportable<ArrayList> transportable;
    private RecordFormat recordFormat = RecordFormat.RAW;
    private boolean eof = false;
    /**
     * Holds the current batch of records; it stays null until the first read, and
     * currentCacheIndex points at the next record to hand out.
     */
    private List<byte[]> cachedRecords;
    private int currentCacheIndex = 0;

    /**
     * Instantiates a new remote file.
     *
     * @param session the session
     * @param path the path
     * @throws IOException Signals that an I/O exception has occurred.
     */
    RemoteFile(RemoteSession session, String path) throws IOException {
        this(session, path, "rb,type=record", null);
    }

    /**
     * Instantiates a new remote file.
     *
     * @param session the session
     * @param path the path
     * @param openMode the open mode
     * @throws IOException Signals that an I/O exception has occurred.
     */
    RemoteFile(RemoteSession session, String path, String openMode) throws IOException {
        this(session, path, openMode, null);
    }

    /**
     * Instantiates a new remote file.
     *
     * @param session the session
     * @param path the path
     * @param openMode the open mode
     * @param descriptor the descriptor
     * @throws IOException Signals that an I/O exception has occurred.
     */
    RemoteFile(RemoteSession session, String path, String openMode, TablespaceLayout descriptor) throws IOException {
        this.session = session;
        this.path = path;
        this.openMode = openMode;
        this.descriptor = descriptor;
        // The constructor opens the file at once, so a failed open surfaces as an IOException from
        // createFile.
        open();
    }

    /**
     * Sets the record format.
     *
     * @param recordFormat the new record format
     */
    public void setRecordFormat(RecordFormat recordFormat) {
        this.recordFormat = recordFormat;
    }

    /**
     * Sets the record buffer size.
     *
     * @param recordBufferSize the new record buffer size
     */
    public void setRecordBufferSize(int recordBufferSize) {
        this.recordBufferSize = recordBufferSize;
    }

    /**
     * Gets the transport type.
     *
     * @return the transport type
     */
    public TransportableFactory.TransportType getTransportType() {
        return transportType;
    }

    /**
     * Sets the transport type.
     *
     * @param transportType the new transport type
     */
    public void setTransportType(TransportableFactory.TransportType transportType) {
        this.transportType = transportType;
    }

    /**
     * Writes a single record to the VSAM file.
     *
     * @param buf the buf
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception the exception
     */
    public void write(byte[] buf) throws IOException, Exception {
        Element element = new Element("file");
        element.setAttribute("action", Constants.FileAction.WRITE.name());
        element.setAttribute("file-id", fileID.toString());
        element.setAttribute("record-count", "1");
        ArrayList<byte[]> array = new ArrayList<>();
        array.add(buf);
        // A single record still goes out as a one-element list, because the transportable
        // serializes lists.
        element.setText(transportable.serialize(array));
        session.send(element);
    }

    /**
     * Opens the VSAM file.
     *
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public final void open() throws IOException {
        Element element = new Element("file");
        element.setAttribute("action", Constants.FileAction.OPEN.name());
        element.setAttribute("path", path);
        element.setAttribute("mode", openMode);
        element.setAttribute("type", FileType.VSAM_KSDS.name());
        element.setAttribute("transportable", transportType.name());
        // The transportable is rebuilt here, so a transport type set after open takes effect only
        // on a later open.
        transportable = TransportableFactory.createTransportable(getTransportType(), ArrayList.class);
        if (descriptor != null) {
            element.addContent(ClientSerializer.toXML(descriptor));
            // This overrides any format set earlier; call setRecordFormat after open to change it.
            recordFormat = RecordFormat.OBJECTS;
        }
        try {
            Element result = session.send(new Document(element));
            String id = result.getAttributeValue("file-id");
            fileID = UUID.fromString(id);
        } catch (Exception e) {
            // Failures, including a missing or malformed file-id, are wrapped so that callers see
            // only IOException.
            throw new IOException(e);
        }
    }

    /**
     * Reads a single record from the VSAM file.
     *
     * @param buf the buf
     * @param offset the offset
     * @param length the length
     * @return the int
     * @throws Exception the exception
     */
    public int read(byte[] buf, int offset, int length) throws Exception {
        byte[] readData = (byte[]) readData();
        if (readData == null) {
            return -1;
        }
        int count = Math.min(readData.length, length);
        System.arraycopy(readData, 0, buf, offset, count);
        return count;
    }

    /**
     * Reads a single record from the VSAM file.
     *
     * @param buf the buf
     * @return the int
     * @throws Exception the exception
     */
    public int read(byte[] buf) throws Exception {
        return this.read(buf, 0, buf.length);
    }

    /**
     * Reads a single record from the VSAM file.
     *
     * @return the record fields
     * @throws Exception the exception
     */
    public Object[] readRecord() throws Exception {
        return (Object[]) readData();
    }

    /**
     * Reads a single record from the VSAM file.
     *
     * @return the object
     * @throws Exception the exception
     */
    private Object readData() throws Exception {
        // This stays false before the first fetch, so the eof check cannot end reading before any
        // request is made.
        boolean cacheConsumed = cachedRecords != null && currentCacheIndex >= cachedRecords.size();
        if (eof && cacheConsumed) {
            return null;
        }
        if (cachedRecords == null || cacheConsumed) {
            Element element = new Element("file");
            element.setAttribute("action", Constants.FileAction.READ.name());
            element.setAttribute("file-id", fileID.toString());
            element.setAttribute("record-count", String.valueOf(recordBufferSize));
            element.setAttribute("record-format", recordFormat.name());
            Document document = new Document(element);
            Element result = session.send(document);

            // The server may send eof together with the last batch; the cached records are still
            // returned before null.
            eof = Boolean.parseBoolean(result.getAttributeValue("eof", "false"));
            // An eof reply with an empty body means nothing is left, so the old cache is kept and
            // null is returned.
            if (eof && result.getText().isEmpty()) {
                return null;
            } else {
                cachedRecords = transportable.deserialize(result.getText());
                currentCacheIndex = 0;
            }
        }
        // If the server returns an empty batch without eof, this get throws
        // IndexOutOfBoundsException.
        Object obj = cachedRecords.get(currentCacheIndex);
        currentCacheIndex++;
        return obj;
    }

    /**
     * Closes the VSAM file.
     *
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @Override
    public void close() throws IOException {
        // Close is sent only if open received an id; a failure is logged rather than thrown, so
        // try-with-resources does not hide an earlier exception.
        if (fileID != null) {
            Element element = new Element("file");
            element.setAttribute("action", Constants.FileAction.CLOSE.name());
            element.setAttribute("file-id", fileID.toString());
            try {
                session.send(new Document(element));
            } catch (Exception ex) {
                Logger.getLogger(RemoteFile.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
