/*
 * A checked I/O exception that carries the class name, message and stack trace text of an
 * exception raised on the server.
 */
package de.welmevan.jdbcserver.jdbccommons;

import java.io.IOException;

public class RemoteException extends IOException {

    private final String className;
    private final String message;
    private final String stackTraceText;

    public RemoteException(String className, String message, String stackTrace) {
        // The message reads: class name, colon, message, newline, trace.
        super(className + ": " + message + "\n" + stackTrace);
        this.className = className;
        this.message = message;
        this.stackTraceText = stackTrace;
    }

    public String getStackTraceText() {
        return stackTraceText;
    }
}
