/*
 * Recognises a request document and creates the command that handles it for a connection.
 */
package de.welmevan.jdbcserver.command;

import org.jdom2.Document;

public interface ServerCommandProvider
{

    boolean canHandleCommand(Document xml);

    ServerCommand newInstance(UniqueConnectionIdentifier connectionId, Document xml) throws Exception;

}
