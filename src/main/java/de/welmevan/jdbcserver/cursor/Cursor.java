package de.welmevan.jdbcserver.cursor;

import de.welmevan.jdbcserver.evaluation.ExpressionEvaluator;

import java.io.Closeable;
import java.io.IOException;
import java.sql.SQLException;

/**
 * A positioned cursor over one file; next returns null once no more rows are available.
 */
public interface Cursor extends Closeable {

	boolean isReadOnly();
	void reset() throws IOException, SQLException;
	String getName();
	void update(Object[] data) throws IOException, SQLException;
	boolean delete() throws IOException, SQLException;
	void insert(Object[] data) throws IOException, SQLException;
	
	/**
	 * Updates the filter that is applied to the file.
	 * If the file offers filter options it is the task of the cursor
	 * to update the filter dynamically when this method is called.
	 * If not, simply the reference to the evaluator may be stored
	 * and used in next().
	 * 
	 * @param conditionEvaluator
	 */
	void updateFilter(ExpressionEvaluator conditionEvaluator);
	
	/**
	 * Returns the next matching row, or null at end of data or when the row limit is reached.
	 */
	Object[] next() throws IOException, SQLException;
	
	/**
	 * A negative value disables the limit; zero returns no rows.
	 */
	void setMaxRowsToFetch(long maxRowsToFetch);
}
