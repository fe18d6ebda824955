/*
 * Routes any request document whose root element is named "connection" to a new ConnectionCommand.
 * Only the element name is checked here; the action is resolved later in execute.
 */
package de.welmevan.jdbcserver.command.sql;

import de.welmevan.jdbcserver.command.ServerCommand;
import de.welmevan.jdbcserver.command.ServerCommandProvider;
import de.welmevan.jdbcserver.command.UniqueConnectionIdentifier;

import org.jdom2.Document;

public class ConnectionCommandProvider implements ServerCommandProvider {
    
    @Override
    public boolean canHandleCommand(Document xml) {
        return xml.getRootElement().getName().equals("connection");
    }

    @Override
    public ServerCommand newInstance(UniqueConnectionIdentifier connectionId, Document xml) throws Exception {
        return new ConnectionCommand(connectionId, xml);
    }
        
}
