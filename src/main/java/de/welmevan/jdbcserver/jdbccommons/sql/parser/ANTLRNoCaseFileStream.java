package de.welmevan.jdbcserver.jdbccommons.sql.parser;

import java.io.IOException;

import org.antlr.v4.runtime.ANTLRInputStream;

/**
 * Input stream over the given text whose lexer sees every character in upper case, so keywords
 * match in any case; the token text keeps the original case.
 */
public class ANTLRNoCaseFileStream extends ANTLRInputStream {

	public ANTLRNoCaseFileStream(String input) throws IOException {
		super(input);
	}

	@Override
	public int LA(int i) {
		int c = super.LA(i);
		return c <= 0 ? c : Character.toUpperCase(c);
	}
}
