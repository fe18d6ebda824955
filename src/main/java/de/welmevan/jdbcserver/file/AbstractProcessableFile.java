/*
 * Gives each processable file instance a random UUID, set once at construction and returned as its
 * handle.
 */
package de.welmevan.jdbcserver.file;

import java.util.UUID;

public abstract class AbstractProcessableFile implements ProcessableFile {
	protected final UUID uuid;
	{
		uuid = UUID.randomUUID();
	}

	@Override
	public UUID getUUID() {
		return uuid;
	}
}
