package de.welmevan.jdbcserver.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UnixCsvFileReader extends AbstractCsvFileReader {

    private final File f;
    private final Reader reader;
    private final int maximumRecordSize;
    private boolean eof;
    private char previousLineTerminator;
    private String detectedLineSeparator;

    /**
     * Create a CSV file reader
     * 
     * @param f  the file object
     * @param encoding  the file's character set encoding
     * @param stringDelimiter  the character to use for delimiting strings (can be NUL to turn this feature off)
     * @param maximumRecordSize  the maximum size of a CSV record in characters
     * @param codingErrorAction  the {@link CodingErrorAction} to use for unmappable or malformed character sequences
     * @param headerProcessingMode  one of the {@link HeaderProcessingMode} values
     * @throws IOException    could not access file for reading
     */
    public UnixCsvFileReader( File f, Charset encoding, char stringDelimiter, int maximumRecordSize, 
            CodingErrorAction codingErrorAction, CsvFileReader.HeaderProcessingMode headerProcessingMode) throws IOException {
    
        // The string delimiter is handed to the base class, which this class reads back when
        // tracking quoted sections.
        super( encoding, codingErrorAction, stringDelimiter, headerProcessingMode);
        eof = false;
        previousLineTerminator = '\0';
        detectedLineSeparator = System.lineSeparator();
        this.f = f;
        reader = new InputStreamReader( new FileInputStream(f), charsetDecoder);
        this.maximumRecordSize = maximumRecordSize;
        
        // Detection opens the file separately, so the main reader is still at the start of the
        // file.
        detectedLineSeparator = detectLineSeparator(f, maximumRecordSize, encoding);
    }

    /**
     * Return the line feed character sequence under the assumption that
     * the CSV file contains only one type of line feed character sequence
     * 
     * @param f  the file to check
     * @param maximumBytesToScan  read at most that many characters in order to find out
     * @param encoding  the file's {@link Charset} encoding
     * @return  the line separator
     */
    public static final String detectLineSeparator( File f, int maximumBytesToScan, Charset encoding) {
        
        try {
            // An empty file has nothing to detect, so the system default is used.
            if( Files.size(f.toPath()) == 0) {
                return System.lineSeparator();
            }
        } catch(IOException ex) {
        }

        try (final InputStreamReader tempReader = new InputStreamReader( new FileInputStream(f), encoding)) {

            int readRc1;
            int readRc2;
            int i = 0;
            // At most maximumBytesToScan characters are examined. A CR pair counts as two, so a
            // file whose first line is longer than the limit falls back to the system default.
            while( i < maximumBytesToScan) {
                 
                readRc1 = tempReader.read();
                if( readRc1 == -1) {
                    break;
                }
                final char c1 = (char) readRc1;
                // A CR that is not followed by LF, for example an old Mac style ending, is not
                // reported; the scan continues after it.
                if( c1 == '\r') {
                    
                    readRc2 = tempReader.read();
                    i++;
                    if( readRc2 == -1) {
                        break;
                    } else {
                        final char c2 = (char) readRc2;
                        if( c2 == '\n') {
                            Logger.getLogger(UnixCsvFileReader.class.getName()).log(Level.FINER, String.format("Windows-style line endings detected for %s", f.getAbsolutePath()));
                            return "\r\n";
                        }
                    }
                } else if( c1 == '\n') {
                    Logger.getLogger(UnixCsvFileReader.class.getName()).log(Level.FINER, String.format("Unix-style line endings detected for %s", f.getAbsolutePath()));
                    return "\n";
                }
                
                i++;
            }
        }  catch(IOException ex) {
        }
        
        Logger.getLogger(UnixCsvFileReader.class.getName()).log(Level.FINER, String.format("Unable to detect line endings for %s, using system default", f.getAbsolutePath()));
        return System.lineSeparator();
    }
    
    @Override
    protected String getNextRawRecord() throws IOException {

        if( eof) {
            return null;
        }
        
        final StringBuilder sb = new StringBuilder();
        // An odd count means the reader is inside a quoted string, where CR and LF belong to the
        // value. Doubled delimiters keep the count even, so escaped quotes do not change this.
        int stringDelimiterCount = 0;
        while(true) {
            int readRc = reader.read();
            if( readRc == -1) {
                // end of file: return the pending record, if any
                eof = true;

                // A file that ends with a line terminator yields no extra empty record at the end.
                if( sb.length() == 0) {
                    return null;
                } else {
                    break;
                }
            } else {
                final char c = (char) readRc;
                if( stringDelimiter != '\0' && c == stringDelimiter) stringDelimiterCount++;
                if( (c == '\n' || c == '\r') && stringDelimiterCount % 2 == 0) {
                    
                    // an LF directly after a CR line terminator completes a CR LF sequence; swallow it
                    if( c == '\n' && previousLineTerminator == '\r') {
                        previousLineTerminator = '\0';
                    } else {
                        // remember the line terminator; it is reset after swallowing the LF of a CR LF sequence,
                        // so that a following CR LF line terminator is recognized again
                        previousLineTerminator = c;
                        break;
                    }

                } else {
                    // any other character ends a CR LF sequence, so a later LF ends its own line
                    previousLineTerminator = '\0';
                    sb.append((char) readRc);
                    // The limit is checked per character, so an unterminated quote fails once the
                    // record grows past maximumRecordSize instead of reading the whole file into
                    // memory.
                    if( sb.length() > maximumRecordSize) {
                        throw new IOException("Maximum record size " + maximumRecordSize + " exceeded while reading record from " + f.getAbsolutePath());
                    }
                }
            }
        }

        return sb.toString();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public String getDetectedLineSeparator() {
        return detectedLineSeparator;
    }
}
