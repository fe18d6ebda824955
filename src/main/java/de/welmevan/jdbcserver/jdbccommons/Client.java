/*
 * Parses a COBOL copybook resource into a record layout and attaches a filter condition to one of
 * its items. It then connects to a remote file server, opens a data set with that layout and
 * prints the fields of each record joined by " | ".
 */
package de.welmevan.jdbcserver.jdbccommons;

import de.welmevan.jdbcserver.jdbccomm.struct.AbstractItem;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;
import de.welmevan.jdbcserver.jdbccommons.cobol.CobolParser;

import org.apache.commons.lang3.StringUtils;

public class Client {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        CobolParser parser = new CobolParser();
        TablespaceLayout layout = parser.parse(Client.class.getResourceAsStream("/cobol2.cbl"));
        layout.setDefaultStringEncoding("IBM-37");

        AbstractItem nameField = (AbstractItem) layout.getAllItems().get(6);
        nameField.setCondition("var str = new String(valueOf.get('ws-commuter-record.ws-commuter-key.commuter-name')); return str.charAt(0) == 'B' || str.charAt(0) == 'C'; ");
        try (RemoteFileSession session = RemoteFileSession.connect(System.getProperty("host", "mainframe.example"), Integer.getInteger("port", 5000), System.getProperty("user", "user"), System.getProperty("password", "<password>"))) {
            try (RemoteFile file = session.createFile("//'USER.IGYTCAR.MASTFILE'", "rb,type=record", layout)) {
                // Each read request asks the server for up to 20 records, and readRecord serves
                // the rest of them from its cache.
                file.setRecordBufferSize(20);
                file.open();
                Object[] record;
                // readRecord returns null once the server reports end of file and no cached
                // records remain.
                while ((record = file.readRecord()) != null) {
                    System.out.println(StringUtils.join(record, " | "));
                }
            }
        }
    }
}
