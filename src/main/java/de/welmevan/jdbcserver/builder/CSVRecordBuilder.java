/*
 * Turns one row of column values into a delimited text line, encodes it with the tablespace's
 * string charset and copies the bytes into the caller's buffer. The public constructor reads the
 * delimiters, boolean texts and quote mode from the tablespace. It also builds one date formatter
 * for each date, time or timestamp column, and preparePatterns then compiles the pattern that
 * doubles string delimiters inside quoted values. build walks the columns in order and formats
 * each value by its SQL type, and escape decides for each string value whether and how to quote
 * it.
 */
package de.welmevan.jdbcserver.builder;

import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccommons.struct.TablespaceDefinition;
import de.welmevan.jdbcserver.jdbccommons.struct.TablespaceDefinition.CsvQuoteMode;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.FastDateFormat;

public class CSVRecordBuilder implements RecordBuilder
{

    private final TableDefinition tableDefinition;
    private final Charset encoding;
    private final char decimalDelimiter;
    private final char stringDelimiter;
    private final char columnDelimiter;
    private final String stringForTrue;
    private final String stringForFalse;
    /**
     * Keyed by column index and holding formatters only for DATE, TIME and TIMESTAMP columns;
     * build looks them up by the same index.
     */
    private final Map<Integer, FastDateFormat> timestampFormatMap = new HashMap<>();
    private final CsvQuoteMode csvQuoteMode;
    /**
     * Quote text wrapped around non-string values: the string delimiter under ALL, otherwise an
     * empty string, so appending it adds nothing.
     */
    private final String nonStringQuotes;
    private boolean fullRecordMaterialization = false;

    private Pattern stringDelimiterPattern;
    private String escapedStringDelimiterReplacement;

    public CSVRecordBuilder(TablespaceDefinition tablespaceDefinition, TableDefinition tableDefinition)
    {
        this.tableDefinition = tableDefinition;
        this.encoding = tablespaceDefinition.getLayout().getDefaultStringEncoding();
        this.stringDelimiter = tablespaceDefinition.getCSVStringDelimiter();
        this.decimalDelimiter = tablespaceDefinition.getCSVDecimalDelimiter();
        this.columnDelimiter = tablespaceDefinition.getCSVColumnDelimiter();
        this.stringForTrue = tablespaceDefinition.getCSVBooleanRepresentation(true);
        this.stringForFalse = tablespaceDefinition.getCSVBooleanRepresentation(false);
        csvQuoteMode = tablespaceDefinition.getCSVQuoteMode();
        // With delimiter '"' and mode ALL, an integer 42 is written as "42"; under any other mode
        // it is written as 42.
        nonStringQuotes = csvQuoteMode == CsvQuoteMode.ALL ? Character.toString(stringDelimiter) : "";

        List<ColumnDefinition> columnList = tableDefinition.getColumns();

        for (int i = 0; i < columnList.size(); i++)
        {
            switch (columnList.get(i).getType())
            {
                case Types.TIME:
                case Types.DATE:
                case Types.TIMESTAMP:
                    // The column's pattern both parses string values and formats the output, so a
                    // column is always written in its own pattern.
                    timestampFormatMap.put(i, FastDateFormat.getInstance(columnList.get(i).getTimestampPattern()));
                    break;
            }
        }

        // Must run last, since escape depends on the pattern and replacement it sets.
        preparePatterns();
    }

    // Builder without table definition, only usable for escaping
    CSVRecordBuilder(char columnDelimiter, char stringDelimiter, char decimalDelimiter)
    {
        this.tableDefinition = null;
        this.encoding = null;
        this.stringDelimiter = stringDelimiter;
        this.decimalDelimiter = decimalDelimiter;
        this.columnDelimiter = columnDelimiter;
        this.stringForTrue = null;
        this.stringForFalse = null;
        csvQuoteMode = CsvQuoteMode.STRINGS;
        nonStringQuotes = "";

        preparePatterns();
    }

    /**
     * Static form that takes the compiled pattern and replacement, so quoting can be done without
     * an instance. NONE returns the value untouched even if it holds delimiters, ALL and STRINGS
     * always quote, and MINIMAL quotes only when needed. Quoting doubles each string delimiter:
     * with '"' the value a"b becomes "a""b".
     */
    public static String escape(String s,
        CsvQuoteMode csvQuoteMode,
        char stringDelimiter,
        Pattern stringDelimiterPattern,
        String escapedStringDelimiterReplacement)
    {
        switch (csvQuoteMode)
        {
            case NONE:
                return s;
            case ALL:
            case STRINGS:
                return stringDelimiter
                    + stringDelimiterPattern.matcher(s).replaceAll(escapedStringDelimiterReplacement)
                    + stringDelimiter;
            case MINIMAL:
                // a line break is quoted too, else the value splits into two records
                if (s.indexOf(stringDelimiter) == -1 && s.indexOf('\n') == -1 && s.indexOf('\r') == -1) // quick check
                    return s;
                return stringDelimiter
                    + stringDelimiterPattern.matcher(s).replaceAll(escapedStringDelimiterReplacement)
                    + stringDelimiter;
        }

        // Reached only if the enum holds a mode that none of the cases above name.
        throw new RuntimeException("Invalid quote mode " + csvQuoteMode.toString());
    }


    private final void preparePatterns()
    {
        String strDel = Character.toString(stringDelimiter);
        // LITERAL keeps a delimiter such as '|' or '.' from being read as a regex operator.
        stringDelimiterPattern = Pattern.compile(strDel, Pattern.LITERAL);
        // quoteReplacement keeps a delimiter such as '$' or '\' from being read as a group
        // reference in replaceAll; the replacement is the delimiter written twice.
        escapedStringDelimiterReplacement = Matcher.quoteReplacement(strDel + strDel);
    }


    @Override
    public void setFullRecordMaterialization(boolean materialize)
    {
        fullRecordMaterialization = materialize;
    }


    /**
     * Quotes a string value under this builder's mode. Under MINIMAL, a value holding the column
     * delimiter is raised to STRINGS: with ';' the value x;y becomes "x;y", while xy stays bare.
     */
    public String escape(String s)
    {
        return escape(
            s,
            // MINIMAL quotes a value holding the column delimiter too, else it splits into two columns
            csvQuoteMode == CsvQuoteMode.MINIMAL && s.indexOf(columnDelimiter) != -1 ? CsvQuoteMode.STRINGS : csvQuoteMode,
            stringDelimiter,
            stringDelimiterPattern,
            escapedStringDelimiterReplacement);
    }


    @Override
    public int build(byte[] output, Object[] dataArray) throws SQLException
    {
        // The array must hold exactly one value per column, in column order.
        if (dataArray.length != tableDefinition.getColumns().size())
        {
            throw new RuntimeException(
                String.format(
                    "Data array has %d element(s), but table has %d column(s)",
                    dataArray.length,
                    tableDefinition.getColumns().size()));
        }
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < tableDefinition.getColumns().size(); i++)
        {
            ColumnDefinition colDef = tableDefinition.getColumns().get(i);

            // The delimiter goes before every column except the first, so a null value still keeps
            // its slot: three columns with the middle one null give a;;c.
            if (i > 0)
                sb.append(columnDelimiter);

            Object val = dataArray[i];

            if (val == null)
                continue; // null values always represented as empty string

            switch (colDef.getType())
            {
                case Types.SMALLINT:
                case Types.INTEGER:
                case Types.BIGINT:
                    // Integer columns need a BigDecimal value; any other type fails the cast with
                    // ClassCastException.
                    sb.append(nonStringQuotes).append((BigDecimal)val).append(nonStringQuotes);
                    break;

                case Types.DECIMAL:
                case Types.FLOAT:
                case Types.DOUBLE:
                    // toPlainString avoids exponent notation, so a BigDecimal of 1E+3 prints as
                    // 1000.
                    String tmp = ((BigDecimal) val).toPlainString();
                    sb.append(nonStringQuotes);
                    // Only the point is swapped: with ',' the value 1234.5 is written as 1234,5.
                    sb.append(this.decimalDelimiter == '.' ? tmp : tmp.replace('.', decimalDelimiter));
                    sb.append(nonStringQuotes);
                    break;

                case Types.CHAR:
                case Types.VARCHAR:
                    sb.append(escape((String) val));
                    break;

                case Types.BOOLEAN:
                    sb.append(nonStringQuotes);
                    // Boolean values map to the tablespace's configured true and false texts; any
                    // other object is written as its toString.
                    if (val instanceof Boolean)
                        sb.append(((Boolean)val).booleanValue() ? this.stringForTrue : this.stringForFalse);
                    else
                        sb.append(val.toString());
                    sb.append(nonStringQuotes);
                    break;

                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    FastDateFormat timestampFormat = timestampFormatMap.get(i);
                    if (timestampFormat == null)
                        throw new SQLException("Date / Time / Timestamp format for column " + colDef.getName() + " was not specified");

                    Date theDate;

                    // A value given as text is parsed with the column's own pattern and then
                    // formatted again, so it must already match that pattern; a mismatch becomes
                    // an SQLException.
                    if (val instanceof Date)
                        theDate = (Date) val;
                    else
                    {
                        try
                        {
                            theDate = timestampFormat.parse(val.toString());
                        }
                        catch (ParseException ex)
                        {
                            throw new SQLException("Malformed Date / Time / Timestamp: " + val.toString() + " for format " + timestampFormat, ex);
                        }
                    }
                    sb.append(nonStringQuotes).append(timestampFormat.format(theDate)).append(nonStringQuotes);
                    break;
                default:
                    // Any SQL type not listed above stops the whole row.
                    throw new SQLException("CSVRecordBuilder does not support type " + colDef.getType() + " yet");
            }
        }

        String sbString = sb.toString();
        // For multi-byte charsets the byte length can differ from the character count, so the
        // return value is the encoded length.
        byte[] bytes = sbString.getBytes(encoding);
        // The output buffer must be at least that long, otherwise arraycopy throws
        // IndexOutOfBoundsException; bytes past the returned length are left as they were.
        System.arraycopy(bytes, 0, output, 0, bytes.length);
        return bytes.length;
    }
}
