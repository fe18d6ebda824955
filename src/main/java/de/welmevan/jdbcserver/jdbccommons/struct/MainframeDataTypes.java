/*
 * Names the field types whose constant names are matched against field type strings when column
 * types are chosen.
 */
package de.welmevan.jdbcserver.jdbccommons.struct;

public enum MainframeDataTypes {

	STRING, BINARY, FLOAT, DOUBLE,

	EXTERNAL_FLOAT, EXTERNAL_DECIMAL, SHORT, INTEGER, LONG, PACKED_DECIMAL, UNSIGNED_SHORT, UNSIGNED_INTEGER,
	UNSIGNED_LONG, UNSIGNED_PACKED_DECIMAL, UNION,

	BIT,

	POINTER, NULL_TERMINATED_STRING, VARYING2, VARYING4;

}
