/*
 * Appends strings to the end of a file in the given charset through a buffer, so text may only
 * reach the file when the buffer fills or close() runs.
 */
package de.welmevan.jdbcserver.file;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class UnixCsvFileWriter implements CsvFileWriter {

    private BufferedWriter w;
    
    UnixCsvFileWriter( File file, Charset encoding) throws IOException {
        // The true flag opens the stream in append mode, so existing content is kept and each
        // write goes after it.
        w = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(file, true), encoding));
    }

    @Override
    public void write(String s) throws IOException {
        w.write(s);
    }

    @Override
    public void close() throws IOException {
        w.close();
    }
}
