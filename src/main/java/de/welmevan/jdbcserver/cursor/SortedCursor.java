package de.welmevan.jdbcserver.cursor;

import com.ibm.jzos.DfSort;
import com.ibm.jzos.ErrnoException;
import com.ibm.jzos.RcException;

import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.ParserUtils;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.StatementInformation;
import de.welmevan.jdbcserver.sort.ExpressionOptimizer;
import de.welmevan.jdbcserver.sort.SortUtils;
import de.welmevan.jdbcserver.splitter.SimpleRecordSplitter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.misc.Interval;
import org.apache.commons.lang3.StringUtils;

/**
 * A {@link Cursor} that sorts the result set with help of DFSORT 
 */
public class SortedCursor extends AbstractCursor {
	/**
	 * Each record is split against the table definition's column layout, so the file is expected
	 * to match it.
	 */
	protected final SimpleRecordSplitter splitter; 
	/**
	 * Holds one record at a time. It is sized to lrecl, so no record read from the sort output may
	 * be longer.
	 */
	protected final byte[] workingArea;
	private final DfSort dfSort = new DfSort();
	private final int lrecl;
	private final SQLParserParser.SelectStatementContext selectCtx;
	private final TablespaceLayout layout ;
	private RecordInputStream sortin;
	private boolean variableRecordFormat = false;
	private long lastReadRecordNo = 0;
	private StatementInformation statement;

	/**
	 * Creates a cursor that reads the given file sorted by DFSORT.
	 * 
	 * @param layout
	 *            The filename and encoding
	 * @param tableDefinition
	 *            The table definition
	 * @param statement
	 *            The parsed sql Statement
	 * @param recordCount
	 *            The number of records. Just an estimate to prevent unneeded
	 *            reallocations by DFSORT.
	 * @param lrecl
	 *            The record length
	 * @param vb
	 *            Whether to treat the file as variable record format
	 * @throws IOException
	 *             When the internal dfsort could not be created
	 * @throws SQLException
	 *           When an internal error occurred
	 */
	public SortedCursor(TablespaceLayout layout, 
			TableDefinition tableDefinition, 
			StatementInformation statement, 
			int recordCount, 
			int lrecl, 
			boolean vb) throws IOException, SQLException {
		super(tableDefinition);
		this.layout = layout;
		this.statement = statement;
		selectCtx = statement.getStatementContext().selectStatement();
		this.lrecl = lrecl;
		splitter = new SimpleRecordSplitter(layout, tableDefinition);
		workingArea = new byte[this.lrecl];
		// Allocates the DD name SORTIN to the table's data set with shared disposition, so other
		// readers are not locked out.
		dfSort.addAllocation("alloc fi(sortin) da(" + layout.getFileName() + ") reuse shr msg(2)");
		char recordType;
		// Fixed records are passed on at exactly lrecl bytes. Variable records keep their RDWs,
		// which VariableRecordInputStream needs to find record boundaries.
		if (!vb) {
			dfSort.setOutputStreamRecLen(lrecl);
			recordType = 'F';
		} else {
			dfSort.setOutputStreamHasRdws();
			variableRecordFormat = true;
			recordType = 'V';
		}
		// Only an estimate for DFSORT's storage planning. For example, recordCount 5000 gives
		// "OPTION FILSZ=E5000".
		dfSort.addControlStatement(String.format("OPTION FILSZ=E%d", recordCount));
		
		// For example, fixed records of 80 bytes give "RECORD TYPE=F,LENGTH=(80)".
		dfSort.addControlStatement("RECORD TYPE=" + recordType + ",LENGTH=(" + lrecl + ")");
		dfSort.setSameAddressSpace(true);
	}

	/**
	 * Builds a parsed expression tree from the where clause and the table
	 * condition.
	 *
	 * @return the parsed combined condition or 'null' if neither the table
	 *         nor the statement has a condition.
	 * @throws IOException
	 *             if the stream is closed
	 * @throws SQLException
	 *             if parsing of the condition fails
	 */
	private SQLParserParser.DisjunctionContext buildDisjunctionWithTableCondition() throws IOException, SQLException {
		// An empty WHEN condition counts as no condition.
		String filterExpression = null;
		if (getTableDefinition().getWhenCondition() != null && !getTableDefinition().getWhenCondition().isEmpty()) {
			filterExpression = getTableDefinition().getWhenCondition();
		}
		if (selectCtx.whereClause() != null) {
			SQLParserParser.DisjunctionContext disjunction = selectCtx.whereClause().disjunction();
			// Takes the WHERE text straight from the input between the first and last token, so it
			// keeps the spelling the user wrote.
			int start = disjunction.start.getStartIndex();
			int stop = disjunction.stop.getStopIndex();
			Interval interval = new Interval(start, stop);
			CharStream inputStream = selectCtx.getStart().getInputStream();
			String whereCondition = inputStream.getText(interval);
			if (filterExpression != null) {
				// Each part is wrapped in parentheses so an OR inside either one stays grouped
				// under the AND.
				filterExpression = "(" + filterExpression + ") AND (" + whereCondition + ")";
			} else {
				filterExpression = whereCondition;
			}
		}
		if (filterExpression != null) {
			return new ParserUtils().parseDisjuncation(filterExpression);
		}
		return null;
	}

	@Override
	public String getName() {
		return "Sorted cursor";
	}

	/**
	 * Provides the next record to the caller
	 * 
	 * @return the next selected data
	 * @throws IOException
	 *             if the data could not be read
	 * @throws SQLException
	 *             if sorting failed
	 */
	@Override
	public Object[] next() throws IOException, SQLException {
		// A negative maxRowsToFetch means no limit. The check runs before any read, so DFSORT is
		// never started when the limit is zero.
		if (maxRowsToFetch >= 0 && rowsReturnedToCaller >= maxRowsToFetch) {
			Logger.getLogger(FileCursor.class.getName()).log(Level.FINE,
					"SortedCursor returning no more rows because FETCH FIRST N ROWS ONLY has been reached");
			return null;
		}

		Object[] matchedRecord = null;
		int readBytes;
		do {
			readBytes = provideNextRecord();
			// Counts every record read from the sorted output, including filtered ones, so numbers
			// follow sorted order starting at 1.
			lastReadRecordNo++;
			if (readBytes == -1) {
				return null;
			}

			// Copies only readBytes so bytes left over from a longer earlier record are never
			// split.
			matchedRecord = matchesFilter(splitter.split(lastReadRecordNo, Arrays.copyOfRange(workingArea, 0, readBytes)));

		} while (matchedRecord == null);

		rowsReturnedToCaller++;
		return matchedRecord;
	}

	private int provideNextRecord() throws IOException, SQLException, ErrnoException {
		// The sort runs lazily on the first fetch, because the filter is only known then.
		if (sortin == null) {
			initializeDfsort();
		}

		int readBytes = sortin.readRecord(workingArea);
		// The return code is only checked at end of data. A non-zero RC or an RcException becomes
		// SQLSTATE 57011 and includes DFSORT's stderr.
		if (readBytes == -1) {
			try {
				int rc = dfSort.getReturnCode();
				if (rc != 0) {
					throw new SQLException("Failed to sort data. RC = " + rc, "57011", -904);
				}
				return -1;
			} catch (RcException rce) {
				String str = StringUtils.join(dfSort.getStderrLines(), "\n");
				throw new SQLException("Failed to sort data: " + rce.getMessage() + "\n" + str, "57011", -904);
			}
		}
		return readBytes;
	}

	/**
	 * Passes the stream to DFSORT and lets it do it's job. Then it re-opens the
	 * produced stream for reading
	 * 
	 * @throws ErrnoException
	 *             if DFSORT could not be started
	 * @throws IOException
	 *             if the sorted data could not be read
	 * @throws SQLException
	 *             When the expression could not be optimized
	 */
	protected void initializeDfsort() throws ErrnoException, IOException, SQLException {
		// Without an evaluator no INCLUDE is added and DFSORT passes every record.
		if (getConditionEvaluator() != null) {

			ExpressionOptimizer optimizer = new ExpressionOptimizer(getTableDefinition(), 
					splitter.getDataAccessors(), layout.getDefaultStringEncoding(), getConditionEvaluator().getVisitor().getParameterMarkerContents(),
					buildDisjunctionWithTableCondition());

			// When the optimizer leaves nothing to check in Java, the filter is dropped entirely.
			// Otherwise the evaluator only checks what DFSORT could not.
			if (null == optimizer.getOptimizedDisjunction()){
				super.updateFilter(null);
			}else{
				getConditionEvaluator().getVisitor().setParsedTree(optimizer.getOptimizedDisjunction());
			}
			Logger.getLogger(SortedCursor.class.getName()).log(Level.FINE, "DFSORT: {0} optimized expression: {1}", 
					new Object[]{optimizer.getSortFilterExpression(),optimizer.getOptimizedExpression()});

			for (String cmd : SortUtils.buildIncludeCommand(optimizer)) {
				dfSort.addControlStatement(cmd);
			}
		} 
		// Sort statements follow any INCLUDE statements and must be added before execute().
		for (String cmd : SortUtils.buildSortCommand(getTableDefinition(), splitter.getDataAccessors(), statement, lrecl)) {
			dfSort.addControlStatement(cmd);
		}
		
		dfSort.execute();

		// The reader must match the record format chosen in the constructor, or record boundaries
		// are read wrongly.
		if (variableRecordFormat) {
			sortin = new VariableRecordInputStream(dfSort.getChildStdoutStream());
		} else {
			sortin = new FixedRecordInputStream(dfSort.getChildStdoutStream());
		}
	}

	@Override
	public void close() throws IOException {
		// Nothing to close if next() was never called, because the sort never started.
		if (sortin != null) {
			sortin.close();
		}
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public void update(Object[] data) throws IOException, SQLException {
		throw new SQLException("UPDATE is not allowed on a read only cursor", "42828", -510);
	}

	@Override
	public boolean delete() throws IOException, SQLException {
		throw new SQLException("DELETE is not allowed on a read only cursor", "42828", -510);
	}

	@Override
	public void insert(Object[] data) throws IOException, SQLException {
		throw new SQLException("INSERT is not allowed on a read only cursor", "42828", -510);
	}

}
