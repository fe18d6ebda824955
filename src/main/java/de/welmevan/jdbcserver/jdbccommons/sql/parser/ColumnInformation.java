package de.welmevan.jdbcserver.jdbccommons.sql.parser;

/**
 * Name and label of one item of a SELECT list.
 */
public class ColumnInformation {
	private String name;
	private String label;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
