package de.welmevan.jdbcserver.file;

import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccommons.struct.TablespaceDefinition;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of a relational CSV table stored in a file on Unix-like systems (retains file ownership and
 * permissions during updates by restoring the file system attributes)<br><br>
 *
 * Modifications or updates to a table are kept in memory as a sorted delta map; {@link #applyDelta()} writes
 * them back to disk by copying the file into a shadow file with the delta applied.
 */
public class ModifiableUnixCsvFile extends AbstractModifiableCsvFile {

    private final File file;
    
    private UserPrincipal  fileOwner        = null;
    private GroupPrincipal fileOwnerGroup   = null;
    private Set<PosixFilePermission> filePermissions = null;

    /**
     * Create a modifiable Unix CSV file
     * 
     * @param f  the file object
     * @param tablespaceDefinition  tablespace properties
     * @param tableDefinition  table properties
     * @throws IOException   a file access problem occurred
     */
    public ModifiableUnixCsvFile( File f, TablespaceDefinition tablespaceDefinition, TableDefinition tableDefinition) throws IOException {
        this( f, tablespaceDefinition.getLayout().getDefaultStringEncoding(),
                 tablespaceDefinition.getCSVColumnDelimiter(),
                 tablespaceDefinition.getCSVStringDelimiter(),
                 tablespaceDefinition.getCSVQuoteMode(),
                 tablespaceDefinition.isReadOnly(),
                 tablespaceDefinition.getCSVCacheSize(),
                 tablespaceDefinition.isStrictEncoding(),
                 tablespaceDefinition.isCSVHeader(),
                 columnNamesToStringArray(tableDefinition.getColumns()));
    }
    
    /**
     * Create a modifiable Unix CSV file
     * 
     * @param f  the file object
     * @param encoding  the {@link Charset} to use
     * @param columnDelimiter  the character to use for delimiting columns 
     * @param stringDelimiter  the character to use for delimiting strings (for {@link TablespaceDefinition#CsvQuoteMode.ALL} and
     *                         {@link TablespaceDefinition#CsvQuoteMode.STRINGS})
     * @param quoteMode  the {@link CsvQuoteMode} to use
     * @param cacheSize  size of the delta cache
     * @param strictEncoding  true will throw a {@link MalformedInputException} when the file does not correctly conform to the encoding
     * @param firstLineIsHeader   whether we should read/write an additional "header" line with column names
     * @param strColumnNames  the column names to use for the header
     * @throws IOException   a file access problem occurred
     */
    ModifiableUnixCsvFile( File f, Charset encoding, char columnDelimiter, char stringDelimiter, 
            TablespaceDefinition.CsvQuoteMode quoteMode, boolean readOnly, int cacheSize, boolean strictEncoding, boolean firstLineIsHeader,
            String[] strColumnNames) throws IOException {

        super(encoding, columnDelimiter, stringDelimiter, quoteMode, readOnly, cacheSize, strictEncoding, firstLineIsHeader, strColumnNames);
        file = f;
        
        // A missing file is created, with its parent directories, instead of failing; an existing
        // but unreadable file is rejected because creating it again would not help.
        final Path filePath = f.toPath();
        if( !Files.isReadable(filePath)) {
            if( Files.exists(filePath)) {
                Logger.getLogger(ModifiableUnixCsvFile.class.getName()).log(Level.FINE, String.format("File %s is not readable even though it exists", filePath));
                throw new IOException( "Cannot access " + f.getAbsolutePath() + ": file exists, but reading is not allowed");
            } else {
                Logger.getLogger(ModifiableUnixCsvFile.class.getName()).log(Level.FINE, String.format("Trying to create file %s", filePath));
                if( filePath.getParent() != null) {
                    try {
                        Files.createDirectories(filePath.getParent());
                    } catch( IOException ex) {
                        throw new IOException( "Cannot access " + f.getAbsolutePath() + ": directory " + filePath.getParent() + 
                                " does not exist and cannot be created", ex);
                    }
                }
                try {
                    Files.createFile(filePath);
                    // A fresh file gets its header line right away, so the reader created below
                    // finds the header it expects when firstLineIsHeader is set.
                    writeHeader();
                    Logger.getLogger(ModifiableUnixCsvFile.class.getName()).log(Level.FINE, String.format("File %s created successfully", filePath));
                } catch( IOException ex) {
                    throw new IOException( "Cannot access " + f.getAbsolutePath() + ": file does not exist and cannot be created", ex);
                }
            }
        } else {
            // An existing empty file is treated like a new one and receives the header line.
            if( Files.size(f.toPath()) == 0) {
                writeHeader();
            }
        }
        
        in = createNewReader(false);
        
        // A file without write access is still opened, but as read-only rather than failing.
        if( !Files.isWritable(filePath)) {
            this.readOnly = true;
        }
        
        // Owner, group and permissions are captured once, here, and reapplied after every
        // applyDelta(), because replacing the file by the shadow file would otherwise leave it
        // with the creating process's owner and default mode.
        fetchFileAttributes();
        filenameForMessages = f.getAbsolutePath();
    }
    
    /**
     * Each attribute is read independently; any one that cannot be read stays null and is later
     * skipped on restore, so a non-POSIX file system degrades to no attribute handling instead of
     * failing.
     */
    private void fetchFileAttributes() {
        if( file == null) {
            return;
        }
        
        try {
            fileOwner = Files.getOwner(file.toPath(), LinkOption.NOFOLLOW_LINKS);
        } catch( UnsupportedOperationException | SecurityException | IOException ex) {
            fileOwner = null;
        }
        
        try {
            fileOwnerGroup = Files.readAttributes(file.toPath(), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS).group();
        } catch( UnsupportedOperationException | SecurityException | IOException ex) {
            fileOwnerGroup = null;
        }
        
        try {
            filePermissions = Files.getPosixFilePermissions(file.toPath(), LinkOption.NOFOLLOW_LINKS);
        } catch( UnsupportedOperationException | SecurityException | IOException ex) {
            filePermissions = null;
        }
    }

    /**
     * Failures are ignored one attribute at a time, for example setOwner usually needs privileges
     * the process lacks, so a failed owner change does not prevent restoring group and
     * permissions.
     */
    private void restoreFileAttributes() {
        if( file == null) {
            return;
        }
        
        if( fileOwner != null) {
            try {
                Files.setOwner(file.toPath(), fileOwner);
            } catch( UnsupportedOperationException | SecurityException | IOException ex) {
            }
        }
        
        if( fileOwnerGroup != null) {
            try {
                Files.getFileAttributeView(file.toPath(), PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(fileOwnerGroup);
            } catch( UnsupportedOperationException | SecurityException | IOException ex) {
            }
        }

        if( filePermissions != null) {
            try {
                Files.setPosixFilePermissions(file.toPath(), filePermissions);
            } catch( UnsupportedOperationException | SecurityException | IOException ex) {
            }
        }
    }

    @Override
    protected CsvFileReader createNewReader( boolean forFlush) throws IOException {
        // For flushing, the header is read and passed through so it is copied into the shadow
        // file; for normal reading it is skipped. In neither case does it count as a record, so
        // record numbers line up with delta map keys.
        final CsvFileReader.HeaderProcessingMode headerProcessingMode;
        if( firstLineIsHeader) {
            headerProcessingMode = forFlush ? CsvFileReader.HeaderProcessingMode.READ_BUT_DO_NOT_COUNT : CsvFileReader.HeaderProcessingMode.SKIP_AND_DO_NOT_COUNT;
        } else {
            headerProcessingMode = CsvFileReader.HeaderProcessingMode.READ_AND_COUNT;
        }
        // With quote mode NONE the string delimiter is passed as NUL, which turns off quote
        // tracking so line breaks are never treated as inside a string.
        final CsvFileReader r = new UnixCsvFileReader(
                file, encoding, (csvQuoteMode == TablespaceDefinition.CsvQuoteMode.NONE ? '\0' : stringDelimiter), maximumRecordLength, 
                codingErrorAction, headerProcessingMode);
        // The detected separator is reused when writing records, so a rewritten file keeps the
        // line ending style it already had.
        lineSeparator = r.getDetectedLineSeparator();
        return r;
    }
    
    @Override
    protected CsvFileWriter createNewWriter() throws IOException {
        // The writer appends, so new records go to the end of the current file.
        return new UnixCsvFileWriter(file, encoding);
    }
    
    @Override
    protected void applyDelta() throws IOException, SQLException {

        // Applying deltas to a closed file would create shadow files no one cleans up.
        if( closed) {
            // we must not start anything like creating shadow files with applied deltas on a closed file
            throw new RuntimeException("Internal error: applyDelta() was called but file is closed");
        }

        if( deltaMap.isEmpty()) return;

        // open "shadow" temp file with name prefix <file>-shadow-
        // copy, skipping deleted records and modifying changed records on the fly
        // deltaMapSize = 0
        // rename original <file> to <file>.old
        // rename shadow file to <file>
        // delete <file>.old
        
        if( out != null) {
            // The pending writer is closed first so its buffered appends are on disk before the
            // file is copied.
            out.close();
            out = null;
        }

        // The cursor position is saved so the reader can be placed back on the same logical record
        // after the file is rewritten.
        long cursorPosition = in.getRecordNumber();
        in.close();
        in = createNewReader(true);

        final File parentDirectory = file.getAbsoluteFile().getParentFile();
        // The shadow file is created in the same directory so that renaming it over the original
        // stays on one file system.
        final File shadowFile = File.createTempFile( file.getName() + "-shadow-", "", parentDirectory);
        try(final BufferedWriter shadowWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(shadowFile), encoding))) {

            String record;
            // The delta map is ordered by record number and consumed from its smallest key while
            // the file is read in order, so each delta is matched in a single pass. A null value
            // marks a deleted record.
            Map.Entry<Long, String> delta = deltaMap.pollFirstEntry();
            while((record = in.readRecord()) != null) {

                if( delta != null && delta.getKey() == in.getRecordNumber()) {
                    if( delta.getValue() == null) {
                        // Deleting a record at or before the cursor shifts the following records
                        // up by one. For example, with the cursor at 5 and record 3 deleted, the
                        // cursor becomes 4.
                        if(in.getRecordNumber() <= cursorPosition) {
                            cursorPosition--;
                        }
                    } else {
                        shadowWriter.write( delta.getValue() + lineSeparator);
                    }
                    
                    delta = deltaMap.pollFirstEntry();
                } else {
                    shadowWriter.write( record + lineSeparator);
                }
            }
        }

        in.close();
        // Every delta has been polled out of the map by this point, so the accounted size is reset
        // to match.
        currentDeltaMapSizeInBytes = 0;

        // The original is renamed aside before the shadow file takes its name, so some complete
        // copy of the data exists at each step.
        final File tempFile = new File(file.getAbsolutePath() + ".old");
        if( !file.renameTo(tempFile)) {
            throw new RuntimeException(String.format("Could not rename %s to %s", file.getName(), tempFile.getName()));
        }
        if( !shadowFile.renameTo(file)) {
            throw new RuntimeException( String.format("Could not rename %s to %s", shadowFile.getName(), file.getName()));
        }
        // Attributes must be restored after the rename, since the new file at this path is the
        // shadow file.
        restoreFileAttributes();
        tempFile.delete();

        // reposition the new reader at the previous cursor position
        in = createNewReader( false);
        String line;
        // Records are skipped until the reader is back at the saved position, or until end of file
        // if the table got shorter.
        while(in.getRecordNumber() < cursorPosition && (line = in.readRecord()) != null) {
        }

        flushCount++;
    }

    @Override
    public String getName() {
        return file.getName();
    }
}
