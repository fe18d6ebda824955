package de.welmevan.jdbcserver.cursor;

import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;

import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This cursor holds its data in memory.
 */
public class VirtualCursor extends AbstractCursor {
	/**
	 * Insertion order is the return order. get(index) walks the list, so each fetch costs time
	 * linear in its position.
	 */
	private final List<Object[]> bufferedData = new LinkedList<>();
	private int currentPosition = 0;
	
	/**
	 * Creates a virtual cursor for the given table definition.
	 * 
	 * @param tableDefinition
	 *            The table to create a virtual cursor for.
	 */
	public VirtualCursor(TableDefinition tableDefinition) {
		super(tableDefinition);
	}

	/**
	 * Only rewinds the position. The buffered records are kept, so the same rows are returned
	 * again.
	 */
	@Override
	public void reset() throws IOException, SQLException {
		currentPosition = 0;
	}

	/**
	 * Adds a record to this virtual cursor. Records are returned in order of adding. This is important!
	 * 
	 * @param rec The column data of the given record
	 */
	public void addRecord(Object[] rec) {
		bufferedData.add(rec);
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public String getName() {
		return getTableDefinition().getName();
	}

	@Override
	public void update(Object[] data) throws IOException {
		throw new UnsupportedOperationException("Update of " + getName() + " is not supported yet.");
	}

	@Override
	public boolean delete() throws IOException {
		throw new UnsupportedOperationException("Delete of " + getName() + " is not supported yet.");
	}

	@Override
	public void insert(Object[] data) throws IOException {
		throw new UnsupportedOperationException("Insert into " + getName() + " is not supported yet.");
	}

	@Override
	public Object[] next() throws IOException, SQLException {
		if(maxRowsToFetch >= 0 && rowsReturnedToCaller >= maxRowsToFetch) {
			Logger.getLogger(FileCursor.class.getName()).log(Level.FINE, "VirtualCursor returning no more rows because FETCH FIRST N ROWS ONLY has been reached");
			return null;
		}
		Object [] matchedData = null;
		do{
			// Reaching the end returns null, even if earlier records were skipped by the filter.
			if(currentPosition >= bufferedData.size()) {
				return null;
			}
			// The position is advanced before filtering, so a rejected record is not visited
			// again.
			currentPosition++;
			matchedData = matchesFilter(bufferedData.get(currentPosition-1));
		}while(null == matchedData);
		rowsReturnedToCaller++;
		return matchedData;
	}

	@Override
	public void close() throws IOException {
	}

}
