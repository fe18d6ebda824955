/*
 * Stands in for the LexerException of cb2xml (net.sf.cb2xml), which no registry serves here. Thrown by
 * the stand-in Cb2Xml2 when a copybook is malformed.
 */
package net.sf.cb2xml.sablecc.lexer;

public class LexerException extends Exception {

    public LexerException(String message) {
        super(message);
    }
}
