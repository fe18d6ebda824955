/*
 * Turns a Throwable into an exception element and back, so an error raised on one side can be
 * rethrown on the other. createExceptionElement writes the class name, the SQL code and state
 * where present, the message and the stack frames, and nests the cause's element recursively.
 * createException rebuilds an Exception from the class name and message and attaches the recorded
 * frames. It falls back to RuntimeException when the named class cannot be loaded or constructed.
 */
package de.welmevan.jdbcserver.jdbccomm.util;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Element;

public class XmlUtils {

    public static Element createExceptionElement(Throwable exception) {
        Element exceptionElement = new Element("exception");
        String className = exception.getClass().getName();
        // JZOS file exceptions are sent as plain IOExceptions
        if (className.equals("com.ibm.jzos.ZFileException")) {
            // The reader then recreates it through IOException's String constructor.
            className = IOException.class.getName();
        }
        exceptionElement.setAttribute("class", className);

        if (exception instanceof SQLException) {
            SQLException sqlexception = (SQLException) exception;

            // The error code is always written and the state only when non-null; the reader parses
            // sqlcode when rebuilding SQLException and SQLWarning.
            exceptionElement.setAttribute("sqlcode", String.valueOf(sqlexception.getErrorCode()));
            if (sqlexception.getSQLState() != null) {
                exceptionElement.setAttribute("sqlstate", sqlexception.getSQLState());
            }
        }

        if (exception.getMessage() != null) {
            exceptionElement.setAttribute("message", exception.getMessage());
        }

        Element stackTraceElement = new Element("stackTrace");
        StackTraceElement[] stackTraceElements = exception.getStackTrace();

        for (StackTraceElement s : stackTraceElements) {
            Element sElement = new Element("stackTraceElement");
            if (s.getMethodName() != null) {
                sElement.setAttribute("methodName", s.getClassName() + "." + s.getMethodName());
            }
            if (s.getFileName() != null) {
                sElement.setAttribute("fileName", s.getFileName());
            }
            sElement.setAttribute("lineNumber", Integer.toString(s.getLineNumber()));
            sElement.setAttribute("class", s.getClassName());
            stackTraceElement.addContent(sElement);
        }

        exceptionElement.addContent(stackTraceElement);

        if (exception.getCause() != null) {
            exceptionElement.addContent(createExceptionElement(exception.getCause()));
        }

        return exceptionElement;
    }
    
    /**
     * The element must be named exception, and its stackTrace child supplies the frames in order.
     */
    public static Exception createException(Element root) {
        if (!root.getName().equals("exception")) {
            throw new RuntimeException("Element " + root.getName()
                    + " does not describe an exception.");
        }
        
        String className = root.getAttributeValue("class");
        String message = root.getAttributeValue("message");

        Element stackTraceElement = root.getChild("stackTrace");
        StackTraceElement[] stackTrace = new StackTraceElement[stackTraceElement.getChildren().size()];
        int idx = 0;

        for (Element element : stackTraceElement.getChildren()) {
            stackTrace[idx] = new StackTraceElement(element.getAttributeValue("class"),
                    element.getAttributeValue("methodName"),
                    element.getAttributeValue("fileName"),
                    Integer.parseInt(element.getAttributeValue("lineNumber")));
            idx++;
        }

        try {
            Exception e = null;

            // SQL exceptions are built directly so that their state and code survive; the
            // String-only reflective path below would drop them.
            if (className.equals(SQLWarning.class.getName())) {
                String state = root.getAttributeValue("sqlstate");
                int code = Integer.parseInt(root.getAttributeValue("sqlcode"));

                e = new SQLWarning(message, state, code);
            } else if (className.equals(SQLException.class.getName())) {
                String state = root.getAttributeValue("sqlstate");
                int code = Integer.parseInt(root.getAttributeValue("sqlcode"));

                e = new SQLException(message, state, code);
            } else {
                // other exceptions are instantiated by class name with their message
                try {
                    // The class is loaded without running its static initializer. It must be an
                    // Exception subclass with a public one-String constructor, since
                    // getConstructor finds only public ones. A Throwable that is not an Exception,
                    // such as an Error, becomes a RuntimeException.
                    Class<?> exceptionClass = Class.forName(className, false, XmlUtils.class.getClassLoader());
                    if (Exception.class.isAssignableFrom(exceptionClass)) {
                        Constructor<? extends Exception> constructor =
                                exceptionClass.asSubclass(Exception.class).getConstructor(String.class);
                        e = constructor.newInstance(message);
                    } else {
                        e = new RuntimeException("Unresolvable exception class "
                                + className + " with message:\n\t" + message);
                    }
                } catch (ClassNotFoundException cnfe) {
                    e = new RuntimeException("Unresolvable exception class "
                            + className + " with message:\n\t" + message);
                } catch (ReflectiveOperationException nsme) {
                    // This path also covers an abstract class and a constructor that throws, which
                    // arrives as InvocationTargetException.
                    e = new RuntimeException("Unresolvable contructor for "
                            + className + " with message:\n\t" + message);
                }
            }

            e.setStackTrace(stackTrace);

            // create exception to be thrown on the client side
            if (e instanceof SQLException) {
                // SQLWarning extends SQLException, so both are wrapped in a new plain SQLException
                // with the same message, state and code. The wrapper carries the current stack,
                // and its cause keeps the recorded frames.
                SQLException sqlException = (SQLException) e;
                return new SQLException(sqlException.getMessage(), sqlException.getSQLState(), sqlException.getErrorCode(), sqlException);

            } else {
                return e;
            }
        } catch (Exception ex) {
            // A missing class attribute or a missing or non-numeric sqlcode fails inside the try.
            // That failure is logged at SEVERE and returned in place of the rebuilt exception.
            Logger.getLogger(XmlUtils.class.getName()).log(Level.SEVERE, null, ex);
            return ex;
        }
    }
}
