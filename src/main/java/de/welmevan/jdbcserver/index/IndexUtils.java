package de.welmevan.jdbcserver.index;

import de.welmevan.jdbcserver.accessor.DataAccessor;
import de.welmevan.jdbcserver.command.sql.ParameterValueData;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;
import de.welmevan.jdbcserver.jdbccomm.util.Pair;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.StatementInformation;
import de.welmevan.jdbcserver.splitter.SimpleRecordSplitter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexUtils {

    /**
     * The keys offset.
     */
    private int keyOffset = 0;

    /**
     * Gets the where condition of the statement. NULL, if none is available.
     * @param statementInformation Parse tree.
     * @return The where condition of the statement. NULL, if none is available.
     */
    protected SQLParserParser.DisjunctionContext getWhereConditionFromStatement(
	    StatementInformation statementInformation) {

	// Extract the where condition
	SQLParserParser.DisjunctionContext whereCondition = statementInformation
		.getWhereCondition();

	// SELECT conditions come first; DELETE and UPDATE WHERE clauses are tried only when none was
	// found.
	if (whereCondition == null) {
	    // Check in DELETE statements
	    if (statementInformation.getStatementContext()
		    .deleteStatement() != null
		    && statementInformation.getStatementContext()
			    .deleteStatement().whereClause() != null) {
		whereCondition = statementInformation.getStatementContext()
			.deleteStatement().whereClause().disjunction();
	    }
	}
	if (whereCondition == null) {
	    // Check in UPDATE statements
	    if (statementInformation.getStatementContext()
		    .updateStatement() != null
		    && statementInformation.getStatementContext()
			    .updateStatement().whereClause() != null) {
		whereCondition = statementInformation.getStatementContext()
			.updateStatement().whereClause().disjunction();
	    }
	}
	return whereCondition;
    }

    /**
     * Checks, if the statement can be accessed via an index containing the columns
     * constrained in the where predicate.
     *
     * @param layout Tablespace layout of the tablespace, which contains the
     * queried table.
     * @param statementInformation Statement, that is parsed for a where condition.
     * @return True, iff the statement contains an index-applicable where condition.
     */
    public Boolean isIndexAccessPossible(TablespaceLayout layout,
	    StatementInformation statementInformation) {

	SQLParserParser.DisjunctionContext whereCondition;
	try {
	    whereCondition = getWhereConditionFromStatement(
		    statementInformation);

	    if (whereCondition != null) {
		Logger.getLogger(IndexUtils.class.getName()).log(Level.FINE,
			"Check condition: {0}", whereCondition.getText());
	    }

	    TableDefinition table = statementInformation.getTable();

	    // Visitor for checking the condition
	    IndexQueryDetectorVisitor indexQueryDetector = new IndexQueryDetectorVisitor(
		    table);

	    // Resulting boolean.
	    return indexQueryDetector.visitDisjunction(whereCondition);
	} catch (SQLException ex) {
	    throw new RuntimeException(ex);
	}

    }

    /**
     * Builds as many byte buffers out of the where condition as possible.
     *
     * @param layout Tablespace layout of the tablespace, which
     * contains the given table.
     * @param statementInformation Information of the statement, which contains
     * the search.
     * @param parameterMarkerContents Values of the parameter markers.
     * @return
     * <ul><li>
     * True: The 2nd element is non-null and {@link ByteBuffer#getFinalBuffer()}
     * returns a non-null value for every one of its {@link ByteBuffer}s.
     * </li><li>
     * False: The 2nd element is null.
     * </li></ul>
     */
    public Pair<Boolean, List<ByteBuffer>> buildIndexPrefix(
	    TablespaceLayout layout,
	    StatementInformation statementInformation,
	    ParameterValueData parameterMarkerContents) {
	try {
	    SQLParserParser.DisjunctionContext whereCondition = getWhereConditionFromStatement(
		    statementInformation);

	    if (whereCondition != null) {
		Logger.getLogger(IndexUtils.class.getName()).log(Level.FINE,
			"Check condition: {0}", whereCondition.getText());
	    }

	    // Table, which is queried
	    TableDefinition table = statementInformation.getTable();

	    // Retrieve the data accessors:
	    DataAccessor[] accessors = new SimpleRecordSplitter(layout,
		    table).getDataAccessors();

	    // Visitor building the key buffers from the condition.
	    IndexQueryByteBuilderVisitor keyBufferBuilder = new IndexQueryByteBuilderVisitor(
		    statementInformation.getTable(),
		    accessors, parameterMarkerContents);

	    Pair<Boolean, List<ByteBuffer>> p = keyBufferBuilder
		    .visitDisjunction(whereCondition);
	    // Read after visiting, since the visitor's constructor sets the offset from the first key
	    // column.
	    this.keyOffset = keyBufferBuilder.getKeyOffset();

	    // Check, if the visitor was correct and buffers, that are correct,
	    // are filled. We check this by requesting final buffers for each
	    // query.
	    if (!p.first()) {
		return p;
	    }

	    // Every branch must yield a gap-free prefix; a single unusable buffer rejects index access
	    // for the whole statement.
	    for (ByteBuffer byteBuffer : p.second()) {
		if (byteBuffer.getFinalBuffer() == null) {
		    return new Pair<Boolean, List<ByteBuffer>>(false, null);
		}
	    }

	    return p;
	} catch (SQLException | IOException ex) {
	    throw new RuntimeException(ex);
	}
    }

    /**
     * Gets the key offset of the buffers built by the last call of
     * {@link #buildIndexPrefix}.
     *
     * @return Index key offset, at which the first column of the index occurs in
     * a record of the table.
     */
    public int getKeyOffset() {
	return this.keyOffset;
    }
}
