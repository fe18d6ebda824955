/*
 * Serves "result-set" requests, which use the cursor and record transformer stored under a
 * result-set UUID. NEXT reads up to the requested number of rows, keeps only the selected columns
 * and packs them with the serializer stored under the connection UUID at OPEN time. CLOSE closes
 * the cursor and drops everything stored for the result set.
 */
package de.welmevan.jdbcserver.command.sql;

import de.welmevan.jdbcserver.RecordTransformer;
import de.welmevan.jdbcserver.ScratchPadManager;
import de.welmevan.jdbcserver.command.AbstractServerCommand;
import de.welmevan.jdbcserver.command.UniqueConnectionIdentifier;
import de.welmevan.jdbcserver.cursor.Cursor;
import de.welmevan.jdbcserver.jdbccomm.ResultSetAction;
import de.welmevan.jdbcserver.jdbccomm.transport.Transportable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;

public class ResultSetCommand extends AbstractServerCommand {

    public ResultSetCommand(UniqueConnectionIdentifier connectionId, Document doc) {
        super(connectionId, doc);
    }

    @Override
    public Element execute() throws Exception {
        Element root = doc.getRootElement();
        ResultSetAction action = ResultSetAction.valueOf(root.getAttributeValue("action"));
        switch (action) {
            case CLOSE:
                return closeResultSet(root);
            case NEXT:
                return nextRow(root);
            default:
                throw new RuntimeException("Unsupported result set action: " + action);
        }
    }

    private Element closeResultSet(Element root) throws IOException {
        UUID resultSetUUID = UUID.fromString(root.getAttributeValue("uuid"));
        // The cursor is closed before its entries are removed, and the lookup is tolerated as
        // null.
        Cursor cursor = ScratchPadManager.getDefault().get(connectionId, resultSetUUID, Cursor.class);
        if (cursor != null) {
            cursor.close();
        }
        int count = ScratchPadManager.getDefault().removeAll(connectionId, resultSetUUID);
        Logger.getLogger(ResultSetCommand.class.getName()).log(Level.FINER, "Removed all ({0}) resources for result set {1}", new Object[]{count, resultSetUUID.toString()});
        return new Element("dummy");
    }

    @SuppressWarnings("unchecked")
    private Element nextRow(Element root) throws IOException, SQLException {
        UUID resultSetUUID = UUID.fromString(root.getAttributeValue("uuid"));
        UUID connectionUUID = UUID.fromString(root.getAttributeValue("connection-uuid"));
        // The fetch size defaults to 1 when "record-count" is absent.
        Integer fetchSize = Integer.valueOf(root.getAttributeValue("record-count", "1"));
        Logger.getLogger(ResultSetCommand.class.getName()).log(Level.FINER, "Use fetch size of {0}", fetchSize);
        ArrayList<Object[]> objectArrayList  = new ArrayList<>();
        Cursor cursor = ScratchPadManager.getDefault().get(connectionId, resultSetUUID, Cursor.class);
        RecordTransformer transformer = ScratchPadManager.getDefault().get(connectionId, resultSetUUID, RecordTransformer.class);
        boolean eof = false;
        // At least one row is read even for a fetch size of 0. With a fetch size of 3 and two rows
        // left, both rows are returned, the third next() gives null, and eof is set.
        do {
            Object[] data = cursor.next();
            if (data == null) {
                eof = true;
            } else {
                objectArrayList.add(transformer.getOnlySelectedColumns(data));
            }
        } while (!eof && objectArrayList.size() < fetchSize);
        
        Element dataElement = new Element("data");
        // An empty batch sends no text, so a request at end of data returns only an empty element
        // with eof="true".
        if (!objectArrayList.isEmpty()) {
            Transportable t = ScratchPadManager.getDefault().get(connectionId, connectionUUID, Transportable.class);
            String packedData = t.serialize(objectArrayList);
            dataElement.setText(packedData);
        }
        if (eof) {
            dataElement.setAttribute("eof", "true");
        }
        return dataElement;
    }
}
