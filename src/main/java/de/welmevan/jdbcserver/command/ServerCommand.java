/*
 * A request handler, identified by a UUID, whose execute returns the XML answer element.
 */
package de.welmevan.jdbcserver.command;

import java.util.UUID;

import org.jdom2.Element;

public interface ServerCommand
{

    UUID getUuid();
    
    Element execute() throws Exception;

    void setUser(String user);

    void setPassword(String password);
}
