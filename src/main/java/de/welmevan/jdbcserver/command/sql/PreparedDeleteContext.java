/*
 * Prepared state for a DELETE: an evaluator over the parsed DELETE statement. ConnectionCommand
 * installs that evaluator as the cursor filter when a WHERE clause exists.
 */
package de.welmevan.jdbcserver.command.sql;

import de.welmevan.jdbcserver.evaluation.ExpressionEvaluator;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.StatementInformation;

import java.sql.SQLException;

public class PreparedDeleteContext extends PreparedContext {

    public PreparedDeleteContext(final StatementInformation statementInformation) throws SQLException {
        super(new ExpressionEvaluator<>(statementInformation.getTable(), null, statementInformation.getStatementContext().deleteStatement()));
    }

}
