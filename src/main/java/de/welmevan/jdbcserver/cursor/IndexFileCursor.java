/*
 * Replaces the sequential scan of FileCursor with keyed lookups. On the first next() it builds a
 * list of key prefixes from the statement and the current parameter marker values. For each prefix
 * it locates the file at a matching key and reads records while the bytes at the key offset still
 * equal that prefix. A record that does not match ends the run for that prefix, and the cursor
 * moves on to the next one. Matching rows still pass through the inherited filter and row limit,
 * and reset() makes the prefix list be rebuilt.
 */
package de.welmevan.jdbcserver.cursor;

import de.welmevan.jdbcserver.command.sql.ParameterValueData;
import de.welmevan.jdbcserver.file.ProcessableFile;
import de.welmevan.jdbcserver.index.ByteBuffer;
import de.welmevan.jdbcserver.index.IndexUtils;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.util.Pair;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.StatementInformation;
import de.welmevan.jdbcserver.jdbccommons.struct.TablespaceDefinition;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Hex;

public class IndexFileCursor extends FileCursor {

    private final StatementInformation statementInformation;
    /**
     * True while the file sits inside a run of records matching needleBuffer; false forces a
     * locate with the next prefix.
     */
    private boolean       located = false;
    private Iterator<ByteBuffer> currentByteBuffer;
    private byte[]       needleBuffer = null;
    /**
     * Offset of the key within a record, set by initByteBuffer and used by patternMatches.
     */
    private int          keyOffset;

    public IndexFileCursor(TablespaceDefinition tablespaceDefinition, TableDefinition tableDefinition, ProcessableFile file, StatementInformation statementInformation) throws IOException, SQLException {
        super(tablespaceDefinition, tableDefinition, file);
       	this.statementInformation = statementInformation;
    }

    @Override
    public Object[] next() throws IOException, SQLException {

        if (maxRowsToFetch >= 0 && rowsReturnedToCaller >= maxRowsToFetch) {
            Logger.getLogger(FileCursor.class.getName()).log(Level.FINE, "IndexFileCursor returning no more rows because FETCH FIRST N ROWS ONLY has been reached");
            return null;
        }
        Object[] matchedRecord = null;
        do {
            if (!located) {
                if (currentByteBuffer == null) {
                    initByteBuffer();
                }
                if (!currentByteBuffer.hasNext()) {
                    Logger.getLogger(IndexFileCursor.class.getName()).log(Level.FINER, "No more needle, returning");
                    return null;
                }
                needleBuffer = currentByteBuffer.next().getFinalBuffer();
                if (needleBuffer == null) {
                    Logger.getLogger(IndexFileCursor.class.getName()).log(Level.FINER, "Needle is null.");
                    // A continue in this do-while jumps to the loop test, and since matchedRecord
                    // is still null, the next prefix is tried.
                    continue;
                }
                if (Logger.getLogger(IndexFileCursor.class.getName()).isLoggable(Level.FINER)) {
                    Logger.getLogger(IndexFileCursor.class.getName()).log(Level.FINER, "Locate to key {0}", Hex.encodeHexString(needleBuffer));
                }
                // Locates file to record where key matches needleBuffer
                if (!file.locate(needleBuffer)) {
                    // Key not found
                    Logger.getLogger(IndexFileCursor.class.getName()).log(Level.FINER, "Key not found");
                    continue;
                }
                located = true;
            }
            final int readByteCount = file.readRecord(workingArea);
            // End of file ends the whole result, even if prefixes remain.
            if (readByteCount == -1) {
                Logger.getLogger(IndexFileCursor.class.getName()).log(Level.FINER, "readRecord returned -1 ==> EOF encountered");
                // we truly hit EOF
                return null;
            }
            if (!patternMatches(this.workingArea, needleBuffer)) {
                // The record read here is discarded because it belongs to a different key.
                located = false;
                // relocate to next key
                Logger.getLogger(IndexFileCursor.class.getName()).log(Level.FINER, "Found end of key matching, do relocate");
            }
            else {
                // The splitter gets 0 as the record number, unlike the running count used in
                // FileCursor.
                matchedRecord = matchesFilter(splitter.split(0, Arrays.copyOfRange(workingArea, 0, readByteCount)));
            }
        } while (matchedRecord == null);
        rowsReturnedToCaller++;
        return matchedRecord;
    }

    private boolean patternMatches(byte[] workingArea, byte[] needle) {
        if (Logger.getLogger(IndexFileCursor.class.getName()).isLoggable(Level.FINER)) {
            Logger.getLogger(IndexFileCursor.class.getName()).log(Level.FINER, "Compare needle to {0}", Hex.encodeHexString(Arrays.copyOfRange(workingArea, keyOffset, keyOffset + needle.length)));
        }
        for (int i = 0; i < needle.length; i++) {
            // Only the needle's length is compared. A 2-byte prefix at keyOffset 4 checks
            // workingArea[4] and workingArea[5] and ignores the rest of the key.
            if (workingArea[i + keyOffset] != needle[i]) {
                return false;
            }
        }
        return true;
    }

    protected void initByteBuffer() {

        // Needs a condition evaluator set through updateFilter before the first next(); its
        // parameter marker values feed the key prefixes.
        final ParameterValueData parameterMarkerContents = getConditionEvaluator().getVisitor().getParameterMarkerContents();

        Logger.getLogger(IndexFileCursor.class.getName()).log(Level.FINE, "Init paramaterized statements");

        // build the key prefixes to locate
        final IndexUtils indexUtils  = new IndexUtils();
        final Pair<Boolean, List<ByteBuffer>> indexPrefix = indexUtils.buildIndexPrefix(this.layout, statementInformation, parameterMarkerContents);
        keyOffset = indexUtils.getKeyOffset();
        currentByteBuffer = indexPrefix.second().iterator();
    }

    @Override
    public void reset() throws IOException, SQLException {
        // reset on next trigger initByteBuffer
        located           = false;
        // Clearing the iterator makes the next call to next() rebuild the prefixes from the
        // current parameter values.
        currentByteBuffer = null;
        super.reset();
    }

}
