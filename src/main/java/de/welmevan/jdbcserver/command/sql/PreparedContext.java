/*
 * Common base for prepared INSERT, UPDATE and DELETE state. It holds an expression evaluator plus
 * per-execution results: a list of return codes and the SQLExceptions raised. A failed row is
 * recorded as Statement.EXECUTE_FAILED with its exception. buildReplyTag turns both lists into one
 * element, and resetStatus clears them between executions.
 */
package de.welmevan.jdbcserver.command.sql;

import de.welmevan.jdbcserver.evaluation.ExpressionEvaluator;
import de.welmevan.jdbcserver.jdbccomm.util.XmlUtils;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;

public abstract class PreparedContext {

    protected final List<Integer> rcs = new LinkedList<>();
    protected final List<SQLException> exceptions = new LinkedList<>();
    protected final ExpressionEvaluator<Object> visitor;

    public PreparedContext(final ExpressionEvaluator<Object> visitor) {
        this.visitor = visitor;
    }

    public ExpressionEvaluator<Object> getVisitor() {
        return visitor;
    }

    /**
     * Reset the status of the prepared statement
     */
    public void resetStatus() {
        exceptions.clear();
        rcs.clear();
    }

    public Element buildReplyTag(String name) {
        // The text is the return codes joined by commas, such as "1,-3" after one success and one
        // failure, followed by one child element per recorded exception.
        Element e = new Element(name).setText(StringUtils.join(rcs, ","));
        if (!exceptions.isEmpty()) {
            for (SQLException exception : exceptions) {
                e.addContent(XmlUtils.createExceptionElement(exception));
            }
        }
        return e;
    }

    public void addException(SQLException e) {
        rcs.add(Statement.EXECUTE_FAILED);
        exceptions.add(e);
    }

    public List<Integer> getRcs() {
        return rcs;
    }
}
