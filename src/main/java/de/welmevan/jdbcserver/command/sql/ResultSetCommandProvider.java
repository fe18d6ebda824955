package de.welmevan.jdbcserver.command.sql;

import de.welmevan.jdbcserver.command.ServerCommand;
import de.welmevan.jdbcserver.command.ServerCommandProvider;
import de.welmevan.jdbcserver.command.UniqueConnectionIdentifier;

import org.jdom2.Document;

/**
 * Routes any request document whose root element is named "result-set" to a new ResultSetCommand.
 * Only the element name is checked; the action is resolved in execute.
 */
public class ResultSetCommandProvider implements ServerCommandProvider {

    @Override
    public boolean canHandleCommand(Document xml) {
        return xml.getRootElement().getName().equals("result-set");
    }

    @Override
    public ServerCommand newInstance(UniqueConnectionIdentifier connectionId, Document xml) throws Exception {
        return new ResultSetCommand(connectionId, xml);
    }
}
