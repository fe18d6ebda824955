/*
 * Hooks statement handling into command dispatch: it claims XML documents whose root element is
 * named statement and builds a StatementCommand for the given connection from that document.
 */
package de.welmevan.jdbcserver.command.sql;

import de.welmevan.jdbcserver.command.ServerCommand;
import de.welmevan.jdbcserver.command.ServerCommandProvider;
import de.welmevan.jdbcserver.command.UniqueConnectionIdentifier;

import org.jdom2.Document;

public class StatementCommandProvider implements ServerCommandProvider {

	@Override
	public boolean canHandleCommand(Document xml) {
		return xml.getRootElement().getName().equals("statement");
	}

	@Override
	public ServerCommand newInstance(UniqueConnectionIdentifier connectionId, Document xml) throws Exception {
		return new StatementCommand(connectionId, xml);
	}

}
