package de.welmevan.jdbcserver.splitter;

import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.util.Pair;
import de.welmevan.jdbcserver.jdbccommons.struct.TablespaceDefinition;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Splits one delimited text record into typed column values, driven by the column types of the
 * table definition and the delimiters and boolean text of the tablespace.
 */
public class CSVRecordSplitter implements RecordSplitter {
	private static final Pattern ESCAPED_APOSTROPHES = Pattern.compile("''", Pattern.LITERAL);
	private final Date ZERO_DATE = Date.valueOf("0001-01-01");
	private final Time ZERO_TIME = Time.valueOf("00:00:00");
	private final Timestamp ZERO_TIMESTAMP = Timestamp.valueOf("0001-01-01 00:00:00");

	private final TableDefinition tableDefinition;
	private final Charset encoding;
	private final char decimalDelimiter;
	private final char stringDelimiter;
	private final char columnDelimiter;
	private final String stringForTrue;
	private final String stringForFalse;

	/**
	 * Keyed by column index and filled only for DATE, TIME and TIMESTAMP columns, so any other
	 * index yields null in stringToDate.
	 */
	private Map<Integer, FastDateFormat> timestampFormatMap = new HashMap<>();
    private Pattern escapedStringDelimiterPattern;
    private String stringDelimiterReplacement;



	public CSVRecordSplitter(TablespaceDefinition tablespaceDefinition, TableDefinition tableDefinition) {
		this.tableDefinition = tableDefinition;
		this.encoding = tablespaceDefinition.getLayout().getDefaultStringEncoding();

		this.stringDelimiter = tablespaceDefinition.getCSVStringDelimiter();
		this.decimalDelimiter = tablespaceDefinition.getCSVDecimalDelimiter();
		this.columnDelimiter = tablespaceDefinition.getCSVColumnDelimiter();

		this.stringForTrue  = tablespaceDefinition.getCSVBooleanRepresentation(true);
		this.stringForFalse = tablespaceDefinition.getCSVBooleanRepresentation(false);

		List<ColumnDefinition> columnList = tableDefinition.getColumns();
		for (int i = 0; i < columnList.size(); i++) {
			switch(columnList.get(i).getType()) {
				case Types.TIMESTAMP:
				case Types.TIME:
				case Types.DATE:
					// Formatters are built once per column here rather than per record.
					timestampFormatMap.put(i, FastDateFormat.getInstance(columnList.get(i).getTimestampPattern()));
					break;
				default:
					break;
			}
		}
        preparePatterns();
	}

    /**
     * Leaves the table definition, encoding and boolean strings null, so only splitCsvRecord and
     * unescape work on an instance built this way; split would throw NullPointerException.
     */
    CSVRecordSplitter(char columnDelimiter, char stringDelimiter, char decimalDelimiter) {
        this.tableDefinition = null;
        this.encoding = null;
        this.stringDelimiter = stringDelimiter;
        this.decimalDelimiter = decimalDelimiter;
        this.columnDelimiter = columnDelimiter;
        this.stringForTrue = null;
        this.stringForFalse = null;
        preparePatterns();
    }

    /**
     * Returns the String passed as parameter unescaped if it is a string literal.
     * String literals start and end with an apostrophe (<tt>'</tt>). The enclosing
     * apostrophes are removed and each pair <tt>''</tt> is replaced with just a
     * single apostrophe. The unescaped string is then returned.
     * <p>
     * If one or both of the string literal's delimiters is missing, it is not
     * replaced or unescaped.
     * 
     * @param sqlStringLiteral the string to process
     * @return the unescaped string, or <tt>null</tt> if <code>sqlStringLiteral</code>
     *         is <tt>null</tt>
     */
    public static String unescapeSqlStringLiteral(String sqlStringLiteral) {
    	if (sqlStringLiteral == null) {
    		return null;
    	}
    
    	// Quoted so that the apostrophe is taken literally by replaceAll.
    	String stringDelimiterReplacement = Matcher.quoteReplacement("'");

    	// A lone apostrophe has length 1 and is returned as is, because stripping both ends needs
    	// at least two characters.
    	if (sqlStringLiteral.length() < 2 ||
    			sqlStringLiteral.charAt(0) != '\'' || sqlStringLiteral.charAt(sqlStringLiteral.length() - 1) != '\'') {
    		return sqlStringLiteral;
    	} else {
    		String r = sqlStringLiteral.substring(1, sqlStringLiteral.length() - 1);
    		return ESCAPED_APOSTROPHES.matcher(r).replaceAll(stringDelimiterReplacement);
    	}
    }

    /** Prepare precompiled patterns for unescaping a String */
    private final void preparePatterns() {
        String strDel = Character.toString(stringDelimiter);
        // LITERAL keeps a delimiter that is a regex metacharacter, such as a pipe, from being read
        // as syntax; with a double quote it matches the two characters "".
        escapedStringDelimiterPattern = Pattern.compile(strDel + strDel, Pattern.LITERAL);
        stringDelimiterReplacement = Matcher.quoteReplacement(strDel);
    }
    
    /**
     * Returns the string passed as parameter with the enclosing string delimiters
     * stripped, if it has them, and any pair of consecutive string delimiters
     * reduced to a single one.
     *
     * @param s the string to process
     * @return the processed string and whether it was enclosed in string delimiters
     */
    public Pair<String, Boolean> unescape(String s) {
        if (s == null) {
            return new Pair<>(null, false);
        }
        // Only a field that both starts and ends with the delimiter is unwrapped, so a half-quoted
        // value keeps its quote characters and reports false.
        if (s.length() < 2 || s.charAt(0) != this.stringDelimiter || s.charAt(s.length() - 1) != this.stringDelimiter) {
            return new Pair<>(s, false);
        } else {
            String r = s.substring(1, s.length() - 1);
            return new Pair<>(escapedStringDelimiterPattern.matcher(r).replaceAll(stringDelimiterReplacement), true);
        }
    }

    /**
     * Internal function used to split a CSV record into individual columns
     * TODO: Validate the special case where we have a string + string delimiter at eof or just after the column delimiter
     * @param s String representing 1 CSV record
     * @return A String array of columns
     */
	String[] splitCsvRecord(String s) {
		// Only the positions of column delimiters found outside quotes are collected; the field
		// text itself is cut out afterwards.
		List<Integer> colDelPositions = new LinkedList<Integer>();

		boolean inQuotes = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == columnDelimiter) {
				if (!inQuotes) {
					colDelPositions.add(i);
				}
			} else if (c == stringDelimiter) {
				if (inQuotes) {
					// A doubled string delimiter inside quotes is an escaped delimiter, so both
					// characters are skipped and the quoted section stays open.
					if (s.length() > i + 1 && s.charAt(i + 1) == stringDelimiter) {
						i++;
					} else {
						inQuotes = false;
					}
				} else {
					inQuotes = true;
				}
			}
		}

		// n delimiters give n + 1 fields, so an empty record yields one empty field and a trailing
		// delimiter yields a final empty field.
		String[] ret = new String[colDelPositions.size() + 1];
		int startPos = 0, i = 0;
		for (int endPos : colDelPositions) {
			// Fields keep their surrounding string delimiters; split removes them later through
			// unescape.
			ret[i] = s.substring(startPos, endPos);
			startPos = endPos + 1;
			i++;
		}
		// Takes the text after the last delimiter, or the whole record when there was none.
		ret[i] = s.substring(startPos);

		return ret;
	}
	
	/**
	 * Converts a date / time string into a Date, using the format configured for the column
	 * 
	 * @param colIdx the column number of the value in the record to convert
	 * @param colName the name of the column, used in error messages
	 * @param val A String representing a date / time / timestamp
	 * @return A Java Date object representing the date / time / timestamp
	 * @throws SQLException if no format is configured for the column or the value cannot be parsed
	 */
	private java.util.Date stringToDate(int colIdx, String colName, String val) throws SQLException {
		FastDateFormat timestampFormat = timestampFormatMap.get(colIdx);
		
		if (timestampFormat == null) {
			throw new SQLException("Date / Time / Timestamp format for column " + colName+ 
					" was not specified");
		}
		
		try {
			return timestampFormat.parse(val);
		} catch (ParseException ex) {
			// Uses SQLSTATE 22007 and vendor code -180 so that callers see a datetime-format
			// error.
			throw new SQLException(String.format("Could not convert \"%s\" to date / time / timestamp value", val), "22007", -180);
		}
	}

	@Override
	public Object[] split(long recordNo, byte[] input) throws SQLException {
		String rowString = new String(input, encoding);
		String[] fields = splitCsvRecord(rowString);
		int i;

		// The field count must match the column count exactly; the message includes the whole row
		// to help locate the input.
		if (fields.length != tableDefinition.getColumns().size()) {
			throw new SQLException(String.format("Expected %d columns in row, but found %d. The row is: \"%s\"", 
					tableDefinition.getColumns().size(), fields.length, rowString));
		}

		Object[] ret = new Object[fields.length];
		i = 0;
		for (ColumnDefinition colDef : tableDefinition.getColumns()) {
			int colType = colDef.getType();
			boolean nullable = colDef.isNullable();
            Pair<String, Boolean> pair = unescape(fields[i]);
            String val = pair.first();
            boolean wasInDelimiters = pair.second();
			// An empty value becomes null in a nullable column, otherwise a zero or default for
			// the type. Quoted empty text in a character column always stays "", so "" and an
			// empty field can be told apart.
			if (val.isEmpty()) {
				switch (colType) {
				case Types.BIGINT:
				case Types.DECIMAL:
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.FLOAT:
				case Types.DOUBLE:
					// Integer and floating columns alike get BigDecimal.ZERO, matching the
					// BigDecimal type of non-empty numeric values.
					ret[i] = (nullable ? null : BigDecimal.ZERO);
					break;

				case Types.CHAR:
				case Types.VARCHAR:
					if (wasInDelimiters) {
						ret[i] = "";
					} else {
					    ret[i] = (nullable ? null : "");
                    }
					break;

				case Types.BOOLEAN:
					ret[i] = (nullable ? null : Boolean.valueOf(false));
					break;

				case Types.DATE:
					ret[i] = (nullable ? null : ZERO_DATE);
					break;
				case Types.TIME:
					ret[i] = (nullable ? null : ZERO_TIME);
					break;
				case Types.TIMESTAMP:
					ret[i] = (nullable ? null : ZERO_TIMESTAMP);
					break;

				default:
					throw new SQLException("CSVRecordSplitter does not support type " + colDef.getTypeName() + " yet");
				}
			} else {
				switch (colType) {
				case Types.BIGINT:
				case Types.INTEGER:
				case Types.SMALLINT:
					try {
						// Integer types also come back as BigDecimal, and no decimal delimiter is
						// replaced here, so "1,5" fails even when ',' is the decimal delimiter.
						ret[i] = new BigDecimal(val);
					} catch (NumberFormatException ex) {
						throw new SQLException(String.format("Could not convert \"%s\" to numeric value", val), "42604", -103);
					}
					break;

				case Types.CHAR:
				case Types.VARCHAR:
					ret[i] = val;
					break;

				case Types.DECIMAL:
				case Types.FLOAT:
                case Types.DOUBLE:
					try {
						if (decimalDelimiter != '.') {
						    // Every occurrence is replaced with '.', so with ',' as the delimiter
						    // "3,14" becomes 3.14.
						    ret[i] = new BigDecimal(val.replace(decimalDelimiter, '.'));
						} else {
                            ret[i] = new BigDecimal(val);
                        }
					} catch (NumberFormatException ex) {
						throw new SQLException(String.format("Could not convert \"%s\" to numeric value", val), "42604", -103);
					}
					break;

				case Types.BOOLEAN:
					// Any text other than the configured true string, including unknown text,
					// becomes false; stringForFalse is not consulted.
					ret[i] = stringForTrue.equalsIgnoreCase(val);
					break;

				case Types.DATE:
					// The parsed java.util.Date is rewrapped in the java.sql type through its
					// epoch milliseconds.
					ret[i] = new Date(stringToDate(i, colDef.getName(), val).getTime());
					break;
				case Types.TIME:
					ret[i] = new Time(stringToDate(i, colDef.getName(), val).getTime());
					break;
				case Types.TIMESTAMP:
					ret[i] = new Timestamp(stringToDate(i, colDef.getName(), val).getTime());
					break;

				default:
					throw new SQLException("CSVRecordSplitter does not support type " + colDef.getTypeName() + " yet");
				}
			}
			i++;
		}

		return ret;
	}
}
