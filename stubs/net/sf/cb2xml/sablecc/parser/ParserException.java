/*
 * Stands in for the ParserException of cb2xml (net.sf.cb2xml), which no registry serves here. Thrown by
 * the stand-in Cb2Xml2 when a copybook is malformed.
 */
package net.sf.cb2xml.sablecc.parser;

public class ParserException extends Exception {

    /**
     * Unlike cb2xml's ParserException, which also takes the offending Token, this stub keeps only
     * a message.
     */
    public ParserException(String message) {
        super(message);
    }
}
