/*
 * Holds an AbstractItem field and a visitPictSpec method that returns null for any context.
 */
package de.welmevan.jdbcserver.jdbccommons.pl1.pict;

import de.welmevan.jdbcserver.jdbccomm.struct.AbstractItem;

import org.antlr.v4.runtime.misc.NotNull;

public class PL1pictNodeVisitor {
	AbstractItem pictField;

	public Object visitPictSpec(@NotNull PL1pictParser.PictSpecContext ctx) {
		return null;
	}

}
