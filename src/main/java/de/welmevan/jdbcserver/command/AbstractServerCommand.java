/*
 * Holds a command's request document and connection identifier, plus a user and password that are
 * set after construction. Each instance gets a fresh random UUID, so two commands built from the
 * same request still differ.
 */
package de.welmevan.jdbcserver.command;

import java.util.UUID;

import org.jdom2.Document;

public abstract class AbstractServerCommand implements ServerCommand
{

    protected final UUID uuid;
    protected final Document doc;
    protected final UniqueConnectionIdentifier connectionId;
    protected String user;
    protected String password;

    public AbstractServerCommand(UniqueConnectionIdentifier connectionId, Document doc)
    {
        this.doc = doc;
        this.connectionId = connectionId;
        this.uuid = UUID.randomUUID();
    }

    @Override
    public void setPassword(String password)
    {
        this.password = password;
    }

    @Override
    public void setUser(String user)
    {
        this.user = user;
    }

    @Override
    public UUID getUuid()
    {
        return this.uuid;
    }
}
