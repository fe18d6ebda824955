/*
 * Reads and writes table rows stored in one VSAM or CSV file through a ProcessableFile. The
 * tablespace type, checked in the constructor, fixes three things: the splitter that turns raw
 * record bytes into column values, the builder that turns values back into bytes, and the size of
 * the working area that reads and writes share. next() reads records in sequence, skips empty CSV
 * lines, and applies the inherited filter and row limit. Both reset() and a new filter move the
 * file back to its first record.
 */
package de.welmevan.jdbcserver.cursor;

import com.ibm.jzos.ZFileException;

import de.welmevan.jdbcserver.builder.CSVRecordBuilder;
import de.welmevan.jdbcserver.builder.RecordBuilder;
import de.welmevan.jdbcserver.builder.SimpleRecordBuilder;
import de.welmevan.jdbcserver.evaluation.ExpressionEvaluator;
import de.welmevan.jdbcserver.file.FileManager;
import de.welmevan.jdbcserver.file.ProcessableFile;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TablespaceLayout;
import de.welmevan.jdbcserver.jdbccommons.struct.TablespaceDefinition;
import de.welmevan.jdbcserver.splitter.CSVRecordSplitter;
import de.welmevan.jdbcserver.splitter.RecordSplitter;
import de.welmevan.jdbcserver.splitter.SimpleRecordSplitter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Hex;

public class FileCursor extends AbstractCursor {

    protected final TablespaceDefinition tablespaceDefinition;
    protected final TablespaceLayout     layout;
    protected final ProcessableFile      file;
    protected final RecordSplitter       splitter;
    protected final RecordBuilder         builder;
    /**
     * One buffer serves both reads and writes, so a write overwrites the bytes of the last record
     * read.
     */
    protected final byte[]               workingArea;

    /**
     * Counts every record read since the last reset, including skipped empty CSV lines, and is
     * passed to the splitter as the row number.
     */
    private long lastReadRecordNo = 0;

    public FileCursor(TablespaceDefinition tablespaceDefinition, TableDefinition tableDefinition, ProcessableFile file) throws IOException, SQLException {
        super(tableDefinition);

        this.tablespaceDefinition = tablespaceDefinition;
        this.layout               = tablespaceDefinition.getLayout();

        this.file                 = file;

        if (tablespaceDefinition.getTablespaceType() == TablespaceDefinition.TablespaceType.VSAM) {
            this.splitter     = new SimpleRecordSplitter(layout, tableDefinition);
            this.builder = new SimpleRecordBuilder(layout, tableDefinition);
            final int maximumRecordLength = file.getMaximumRecordLength();
            // VSAM records are read whole, so the buffer is sized to the file's largest record.
            this.workingArea = new byte[maximumRecordLength];
        }
        else if (tablespaceDefinition.getTablespaceType() == TablespaceDefinition.TablespaceType.CSV) {
            this.workingArea = new byte[128 * 1024];  // must be large enough to hold a complete row
            this.splitter     = new CSVRecordSplitter(tablespaceDefinition, tableDefinition);
            this.builder = new CSVRecordBuilder(tablespaceDefinition, tableDefinition);
        }
        else {
            throw new SQLException("Unsupported tablespace type");
        }
    }

    @Override
    public void updateFilter(ExpressionEvaluator conditionEvaluator) {
        super.updateFilter(conditionEvaluator);
        // if condition changes then move cursor to first record
        try {
            // A failure to move to the first record is only logged, so a caller changing the
            // filter gets no exception even if the position is unchanged.
            file.begin();
        } catch (Exception e) {
            Logger.getLogger(FileCursor.class.getName()).log(Level.SEVERE, "Failed to update filter", e);
        }
    }

    @Override
	public void reset() throws IOException, SQLException {
        super.reset();
        // The counters are cleared before the file moves back so that the row limit and record
        // numbering start again from zero.
        rowsReturnedToCaller = 0;
        lastReadRecordNo = 0;
		file.begin();
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public String getName() {
		return layout.getFileName();
	}

	@Override
	public void update(Object[] data) throws IOException, SQLException {
		final int byteCount = builder.build(workingArea, data);
		file.updateRecord(workingArea, byteCount);
	}

	@Override
	public boolean delete() throws IOException, SQLException {
		try {
            file.deleteLastReadRecord();
            return true;
        }
        catch (IOException e) {
			// An empty dataset is reported as nothing deleted rather than as an error; any other
			// IOException propagates.
			if (e.getMessage().contains("Trying to update an empty dataset")) {
				return false;
			}
			throw e;
		}
	}

	@Override
	public void insert(Object[] data) throws IOException, SQLException {
		final int byteCount = builder.build(workingArea, data);
		try {
			file.writeRecord(workingArea, byteCount);
		}
		catch (ZFileException ex) {
			// Feedback code 8 is reported as a duplicate key with SQLState 23505 and vendor code
			// -803. The key appears in upper-case hex only when the file knows both its key offset
			// and its key length.
			if (ex.getFeedbackRc() == 8) {
				String key = "";
				if( file.getKeyLength() != -1 && file.getKeyStartOffset() != -1 ) {
					final byte[] keyData = new byte[file.getKeyLength()];
					System.arraycopy(workingArea, file.getKeyStartOffset(), keyData, 0, file.getKeyLength());
					key = Hex.encodeHexString(keyData).toUpperCase();
				}
				throw new SQLException("Duplicate key on insert or update. Key = " + key, "23505", -803);
			}
			throw ex;
		}
	}

    @Override
	public Object[] next() throws IOException, SQLException {
		// Once rowsReturnedToCaller reaches a non-negative limit, for example 10 rows returned
		// with a limit of 10, every further call returns null.
		if (maxRowsToFetch >= 0 && rowsReturnedToCaller >= maxRowsToFetch) {
			Logger.getLogger(FileCursor.class.getName()).log(Level.FINE, "FileCursor returning no more rows because FETCH FIRST N ROWS ONLY has been reached");
			return null;
		}
        Object[] matchedRecord = null;
        do {
            final int readByteCount = file.readRecord(workingArea);
            lastReadRecordNo++;
            // empty CSV lines are skipped
            if (readByteCount != 0 || tablespaceDefinition.getTablespaceType() != TablespaceDefinition.TablespaceType.CSV) {
                if (readByteCount == -1) {
                    return null; // no more data...
                }
                // The filter returns null for a rejected record, which keeps the loop reading.
                matchedRecord = matchesFilter(splitter.split(lastReadRecordNo, Arrays.copyOfRange(workingArea, 0, readByteCount)));
            }
        } while (matchedRecord == null);
        rowsReturnedToCaller++;
        return matchedRecord;
	}

	@Override
	public void close() throws IOException {
		// Releases the file through the shared FileManager by its UUID rather than closing the
		// ProcessableFile directly.
		FileManager.getDefault().close(this.file.getUUID());
	}

    public ProcessableFile getFile() {
        return file;
    }

}
