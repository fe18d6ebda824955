/*
 * Evaluates parsed SQL expressions and conditions against one row of column values and one set of
 * prepared-statement parameters, returning BigDecimal for numbers, ComparableByteArray for binary
 * data, String, the java.sql date and time types, or Boolean for conditions. Setting a tree checks
 * every column it names against the table definition and records each name with its column index.
 * The caller then stores the row's values with setValue and visits the tree. Evaluation descends
 * from disjunction through conjunction, bool and equation to sum, product and atom, which resolves
 * columns, constants, parameter markers, CASE and column functions. A null result means unknown
 * and the conjunction turns it into false; errors that need an SQLSTATE travel as
 * UncheckedSQLException.
 */
package de.welmevan.jdbcserver.evaluation;

import de.welmevan.jdbcserver.Server;
import de.welmevan.jdbcserver.command.sql.ParameterValueData;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.util.ComparableByteArray;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserBaseVisitor;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;
import de.welmevan.jdbcserver.jdbccommons.struct.CatalogManager;
import de.welmevan.jdbcserver.jdbccommons.struct.TablespaceDefinition;
import de.welmevan.jdbcserver.splitter.CSVRecordSplitter;

import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ParserRuleContext;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Every visit method returns Comparable, so a condition's Boolean, a number and a string share one
 * return type, and callers cast to the type they expect.
 */
public class EvaluationVisitor extends SQLParserBaseVisitor<Comparable> {

    /**
     * These formats parse date-shaped string constants and are also the default formats of
     * TO_CHAR, TO_DATE, TO_TIME and TO_TIMESTAMP; the timestamp form joins date and time with a
     * hyphen rather than a space.
     */
    private static final FastDateFormat TIMESTAMP_PARSER = FastDateFormat.getInstance("yyyy-MM-dd-HH:mm:ss.SSS");
    private static final FastDateFormat TIME_PARSER = FastDateFormat.getInstance("HH:mm:ss");
    private static final FastDateFormat DATE_PARSER = FastDateFormat.getInstance("yyyy-MM-dd");
    
    /**
     * Each pattern must match a whole constant before the matching parser is tried, so a string
     * with extra text around a date stays a plain string.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}");
    private static final Pattern TIME_PATTERN = Pattern.compile("[0-9]{2}:[0-9]{2}:[0-9]{2}");
    private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}");
    
    /**
     * Current row values by column name, filled by setValue and read by visitColumn; entries stay
     * until overwritten, and a column that was never set reads as null.
     */
    private final Map<String, Comparable> fieldContents = new HashMap<>();

    /**
     * Column name to its index in the table definition, rebuilt on every setParsedTree and
     * returned as this live map by its getter.
     */
    private final Map<String, Integer> referencedWhereColumns = new HashMap<>();

    /**
     * When null, no column check is done and the string charset stays the platform default.
     */
    private final TableDefinition tableDefinition;
    
    /**
     * Compiled LIKE patterns keyed by the unescaped pattern text, so a pattern used on many rows
     * is turned into a regex once for the life of this visitor.
     */
    private final Map<String, Pattern> likePatternMap = new HashMap<>();
    
    /**
     * Source of the values for parameter markers; visitParameterMarker throws while this is null.
     */
    private ParameterValueData parameterMarkerContents;
    
    /**
     * Used by HEX and LENGTH to turn text into bytes.
     */
    private Charset charset = Charset.defaultCharset();

    /**
     * The string charset comes from the table's tablespace layout and stays the platform default
     * when either one is missing. The tree is checked right away, so unknown columns fail at
     * construction.
     */
    EvaluationVisitor(TableDefinition table, ParameterValueData parameterMarkerContents, ParserRuleContext tree) throws SQLException {
        if (table != null) {
            // The tablespace is looked up by the name stored on the table, and a missing
            // tablespace leaves the default charset in place.
            final TablespaceDefinition tablespace = CatalogManager.getDefault().getTablespace(table.getTablespaceName());
            if (tablespace != null) {
                this.charset = tablespace.getLayout().getDefaultStringEncoding();
            }
        }
        // This must be set before setParsedTree runs, because that method checks columns only when
        // a table definition is present.
        this.tableDefinition = table;
        this.parameterMarkerContents = parameterMarkerContents;
        setParsedTree(tree);
    }

    public ParameterValueData getParameterMarkerContents() {
        return parameterMarkerContents;
    }

    /**
     * Lets one visitor, with its checked tree and cached LIKE patterns, be reused with a new set
     * of parameter values.
     */
    public void setParameterMarkerContents(ParameterValueData parameterMarkerContents) {
        this.parameterMarkerContents = parameterMarkerContents;
    }

    public ParserRuleContext getTree() {
        return tree;
    }

    /**
     * The map is cleared and refilled by each call to setParsedTree, so holders of it see the new
     * contents.
     */
    public Map<String,Integer> getReferencedWhereColumns() {
        return referencedWhereColumns;
    }
    
    private ParserRuleContext tree;

    /**
     * Declared final, so a subclass cannot change what the constructor runs.
     */
    public final void setParsedTree(ParserRuleContext tree) throws SQLException {
        this.tree = tree;
        // Cleared even for a null tree, so references from an earlier tree never remain.
        referencedWhereColumns.clear();
        if (tree != null) {
            if (tableDefinition != null) {
                // A fresh collector per call, so its exception field starts as null; the walk
                // visits every child subtree of the root.
                ColumnReferenceCollector visitor = new ColumnReferenceCollector();
                visitor.visitChildren(tree);
                // The walk is not stopped by a missing column, so when several are missing the
                // exception names the last one visited.
                if (visitor.missingColumnException != null) {
                    throw visitor.missingColumnException;
                }
            }
        }
    }

    public void setValue(String columnName, Comparable value) {
        fieldContents.put(columnName, value);
    }

    /**
     * An inner class, so it can read the table definition and write found columns into the outer
     * referencedWhereColumns map.
     */
    class ColumnReferenceCollector extends SQLParserBaseVisitor<Comparable> {

        /**
         * Visit methods cannot throw the checked SQLException, so the failure is stored here and
         * thrown by setParsedTree after the walk.
         */
        public SQLException missingColumnException = null;

        @Override
        public Comparable visitColumn(SQLParserParser.ColumnContext ctx) {
            // The same name is the key for setValue and visitColumn, so row values must be stored
            // under the names the grammar produces here.
            String columnName = ctx.identifier().value;
            int indexOf = tableDefinition.indexOfColumn(columnName);
            if (indexOf == -1) {
                missingColumnException = new SQLException("Column " + columnName + " does not exist", "42703", -206);
                return null;

            } else {
                // A column named twice keeps one entry, since the map key is the name.
                referencedWhereColumns.put(columnName, indexOf);
                // Continuing into the children keeps the walk going below this node.
                return super.visitColumn(ctx);
            }
        }

    }

    @Override
    public Comparable visitProduct(SQLParserParser.ProductContext ctx) {
        // A null first factor makes the whole product null without looking at the rest.
        Comparable atom = visitAtom(ctx.atom());
        if (atom == null) {
            return null;
        }
        // The grammar nests to the right, but the chain is applied left to right, so a/b/c is
        // evaluated as (a/b)/c. Both operands must be BigDecimal here; any other type fails on the
        // cast.
        for (SQLParserParser.ProductContext next = ctx; next.product() != null; next = next.product()) {
            BigDecimal atomBigDecimal = (BigDecimal) atom;
            BigDecimal productResult = (BigDecimal) visitAtom(next.product().atom());
            // Any null factor makes the product null.
            if (productResult == null) {
                return null;
            }
            if (next.DIVIDE() != null) {
                // A quotient with no exact decimal form is rounded to 34 digits, so 1/3 gives
                // 0.3333333333333333333333333333333333, while 1/4 gives 0.25.
                atom = atomBigDecimal.divide(productResult, MathContext.DECIMAL128);
            } else {
                atom = atomBigDecimal.multiply(productResult);
            }
        }
        return atom;
    }

    @Override
    public Comparable visitSum(SQLParserParser.SumContext ctx) {
        // A null first term makes the whole sum null.
        Comparable product = visitProduct(ctx.product());
        if (product == null) {
            return product;
        }
        // Right-nested like products and applied left to right, so 10-3-2 is evaluated as
        // (10-3)-2 = 5.
        for (SQLParserParser.SumContext next = ctx; next.sum() != null; next = next.sum()) {
            BigDecimal productBigDecimal = (BigDecimal) product;
            BigDecimal sumResult = (BigDecimal) visitProduct(next.sum().product());
            // Any null term makes the sum null.
            if (sumResult == null) {
                return sumResult;
            }
            if (next.MINUS() != null) {
                product = productBigDecimal.subtract(sumResult);
            } else {
                product = productBigDecimal.add(sumResult);
            }
        }
        return product;
    }
  
    @Override
    public Comparable visitColumn(SQLParserParser.ColumnContext ctx) {
        // A column that was never given a value yields null, which the conditions treat as
        // unknown.
        String columnName = ctx.identifier().value;

        Object rawValue = fieldContents.get(columnName);
        // A raw byte array is not Comparable, so it is wrapped to let comparisons and the bit
        // functions handle binary columns.
        if (rawValue instanceof byte[]) {
            return new ComparableByteArray((byte[]) rawValue);
        } else {
            return (Comparable) rawValue;
        }
    }

    @Override
    public Comparable visitCaseStatement(SQLParserParser.CaseStatementContext ctx) {
        if (ctx.simpleCaseStatement() != null) {
            return visitSimpleCaseStatement(ctx.simpleCaseStatement());
        } else if (ctx.complexCaseStatement() != null) {
            return visitComplexCaseStatement(ctx.complexCaseStatement());
        } else {
            // Reached only if the tree holds a CASE node with neither form.
            throw new RuntimeException("Internal error");
        }
    }
    
    @Override
    public Comparable visitSimpleCaseStatement(SQLParserParser.SimpleCaseStatementContext ctx) {
        // The CASE operand is evaluated once and compared with each WHEN value in order, so the
        // first match wins; a null operand matches a null WHEN value, since Objects.equals treats
        // two nulls as equal.
        Comparable compareValue = visitColRef(ctx.colRef());
        // The sums come in pairs: an even index holds a WHEN value and the odd index after it
        // holds the THEN result. Matching uses equals, but numbers match by value, so 1 equals 1.00.
        for (int i = 0; i < ctx.sum().size(); i = i + 2) {
            Comparable whenValue = visitSum(ctx.sum(i));
            if (Objects.equals(compareValue, whenValue) || compareValue instanceof BigDecimal && whenValue instanceof BigDecimal
                    && ((BigDecimal) compareValue).compareTo((BigDecimal) whenValue) == 0) {
                return visitSum(ctx.sum(i+1));
            }
        }
        // With no WHEN match and no ELSE the statement fails with SQLSTATE 20000 and vendor code
        // -773.
        if (ctx.elseClause() != null) {
            return visitSum(ctx.elseClause().sum());
        }
        throw new UncheckedSQLException("Case not found for CASE statement", "20000", -773);
    }

    @Override
    public Comparable visitComplexCaseStatement(SQLParserParser.ComplexCaseStatementContext ctx) {
        for (int i = 0; i < ctx.disjunction().size(); i++) {
            // The disjunction never returns null, because each conjunction turns unknown into
            // false, so the cast to Boolean gives a plain true or false.
            Comparable condition = visitDisjunction(ctx.disjunction(i));
            if ((Boolean)condition) {
                // Condition i pairs with result i, and the first true condition wins even if later
                // ones are true too.
                return visitSum(ctx.sum(i));
            }
        }
        if (ctx.elseClause() != null) {
            return visitSum(ctx.elseClause().sum());
        }
        throw new UncheckedSQLException("Case not found for CASE statement", "20000", -773);
    }
    
    @Override
    public Comparable visitColRef(SQLParserParser.ColRefContext ctx) {
        return visitSum(ctx.sum());
    }
    
    @Override
    public Comparable visitColumnFunction(SQLParserParser.ColumnFunctionContext ctx) {
        // The function is picked by which keyword token the node holds; most functions return null
        // as soon as a needed argument is null.
        if (ctx.HEX() != null) {
            Comparable value = visitColRef(ctx.colRef(0));
            if (value == null) {
                return null;
            }
            if (value instanceof ComparableByteArray) {
                // Binary values are hexed byte by byte in upper case, so bytes 0x0A and 0xFF give
                // 0AFF.
                return Hex.encodeHexString(((ComparableByteArray)value).getByteArray()).toUpperCase();
            } else {
                // Non-binary values are hexed from their text encoded in the tablespace charset.
                // This charset stays the platform default when no table or tablespace was found.
                byte[] bytes = value.toString().getBytes(this.charset);
                // With UTF-8 as the charset, the text AB gives 4142, one pair of digits per
                // encoded byte.
                return Hex.encodeHexString(bytes).toUpperCase();
            }
        } else if (ctx.LENGTH() != null) {
            Comparable value = visitColRef(ctx.colRef(0));
            if (value == null) {
                return null;
            }
            // LENGTH counts encoded bytes, not characters: in UTF-8 a two-byte character counts as
            // 2, and a number counts its text, so 1.50 gives 4.
            return BigDecimal.valueOf(value.toString().getBytes(charset).length);
        } else if (ctx.MAX() != null) {
            // Null arguments are skipped, and the result is null only when every argument is null;
            // with equal values the first one seen is kept.
            Comparable max = null;
            for (SQLParserParser.ColRefContext colRef : ctx.colRef()) {
                Comparable x = visitColRef(colRef);
                if (x == null) {
                    continue;
                }
                if (max == null || (max.compareTo(x) < 0)) {
                    max = x;
                }
            }
            return max;
        } else if (ctx.MIN() != null) {
            // Same rules as MAX with the comparison reversed.
            Comparable min = null;
            for (SQLParserParser.ColRefContext colRef : ctx.colRef()) {
                Comparable x = visitColRef(colRef);
                if (x == null) {
                    continue;
                }
                if (min == null || (min.compareTo(x) > 0)) {
                    min = x;
                }
            }
            return min;
        } else if (ctx.SUBSTR() != null) {
            Comparable x = visitColRef(ctx.colRef(0));
            if (x == null) {
                return null;
            }
            String value = x.toString();
            Comparable startOffsetBd = visitSum(ctx.sum(0));
            if (startOffsetBd == null) {
                return null;
            }
            // Positions are one-based: start 2 on ABCDEF becomes offset 1. Any fraction in the
            // start is dropped by intValue.
            int startOffset = ((BigDecimal) startOffsetBd).intValue() - 1;
            
            int length = -1;
            // A null start makes the result null, but a null length is an error with SQLSTATE
            // 42703.
            if (ctx.sum().size() > 1) {
                Comparable lengthBd = visitSum(ctx.sum(1));
                if (lengthBd == null) {
                    throw new UncheckedSQLException(
                            "NULL is not valid in the context where it is used.",
                            "42703",
                            -206
                    );
                }
                length = ((BigDecimal) lengthBd).intValue();
            }
            // Also taken when a length of -1 is given, since -1 is the marker for no length.
            if (length == -1) {
                // no length provided, extract string starting at startOffset
                return value.substring(startOffset);
            } else {
                // extract string starting at startOffset, up to length
                return value.substring(startOffset, startOffset + length);
            }
        } else if (ctx.BITAND() != null) {            
            // Both operands are evaluated before the null check, and each goes through
            // getLongValue, so 12 and 10 give 8.
            Comparable sum1 = visitSum(ctx.sum(0));
            Comparable sum2 = visitSum(ctx.sum(1));
            if (sum1 == null || sum2 == null) {
                return null;
            }
            return new BigDecimal(getLongValue(sum1) & getLongValue(sum2));

        } else if (ctx.BITOR() != null) {          
            // With 12 and 10 this gives 14.
            Comparable sum1 = visitSum(ctx.sum(0));
            Comparable sum2 = visitSum(ctx.sum(1));
            if (sum1 == null || sum2 == null) {
                return null;
            }
            return new BigDecimal(getLongValue(sum1) | getLongValue(sum2));
            
        } else if (ctx.BITXOR() != null) {
            // With 12 and 10 this gives 6.
            Comparable sum1 = visitSum(ctx.sum(0));
            Comparable sum2 = visitSum(ctx.sum(1));
            if (sum1 == null || sum2 == null) {
                return null;
            }
            return new BigDecimal(getLongValue(sum1) ^ getLongValue(sum2));
            
        } else if (ctx.BITNOT() != null) {
            // The result is the two's complement inverse, so 5 gives -6.
            Comparable sum = visitSum(ctx.sum(0));
            if (sum == null) {
                return null;
            }
            return new BigDecimal(~ getLongValue(sum));

        } else if (ctx.UPPER() != null) {
            Comparable value = visitColRef(ctx.colRef(0));
            if (value == null) {
                return null;
            }
            // Any value is first turned into text, so UPPER also works on numbers and dates; case
            // mapping uses the JVM default locale.
            return value.toString().toUpperCase();
            
        } else if (ctx.LOWER() != null) {
            Comparable value = visitColRef(ctx.colRef(0));
            if (value == null) {
                return null;
            }
            return value.toString().toLowerCase();
        
        } else if (ctx.STRIP() != null) {
            Comparable value = visitColRef(ctx.colRef(0));
            if (value == null) {
                return null;
            }
            // With no string literal arguments, trim removes every leading and trailing character
            // up to and including the space.
            if (ctx.StringLiteral() != null && !ctx.StringLiteral().isEmpty()) {
                char which = 'B'; // both
                String trimChar = " ";
                if (ctx.StringLiteral().size() >= 1) {
                    // The mode is read without regard to case or surrounding blanks, so ' leading
                    // ' selects L; any other word fails with SQLSTATE 42815.
                    String whichStr = CSVRecordSplitter.unescapeSqlStringLiteral(ctx.StringLiteral(0).getText()).trim().toUpperCase();
                    if (whichStr.equals("B") || whichStr.equals("BOTH")) {
                        which = 'B';
                    } else if (whichStr.equals("L") || whichStr.equals("LEADING")) {
                        which = 'L';
                    } else if (whichStr.equals("T") || whichStr.equals("TRAILING")) {
                        which = 'T';
                    } else {
                        throw new UncheckedSQLException(
                                "The data type, length, or value of argument 2 of STRIP is invalid",
                                "42815",
                                -171
                        );
                    }
                }
                if (ctx.StringLiteral().size() >= 2) {
                    // The strip character must be exactly one character after unescaping,
                    // otherwise SQLSTATE 42815 is raised.
                    trimChar = CSVRecordSplitter.unescapeSqlStringLiteral(ctx.StringLiteral(1).getText());
                    if (trimChar.length() != 1) {
                        throw new UncheckedSQLException(
                                "The data type, length, or value of argument 3 of STRIP is invalid",
                                "42815",
                                -171
                        );
                    }
                }
                // STRIP of xxAxx with mode L and character x gives Axx, mode T gives xxA, and both
                // gives A.
                switch (which) {
                    case 'L':
                        return StringUtils.stripStart(value.toString(), trimChar);
                    case 'T':
                        return StringUtils.stripEnd(value.toString(), trimChar);
                    default:
                        return StringUtils.strip(value.toString(), trimChar);
                }
            } else {
                return value.toString().trim();

            }
            
        } else if (ctx.TO_CHAR() != null) {
            Comparable value = visitColRef(ctx.colRef(0));
            if (value == null) {
                return null;
            }
            // java.sql.Timestamp, Time and Date are separate subclasses of java.util.Date, so at
            // most one of these flags is true.
            boolean isDate = value instanceof Date;
            boolean isTime = value instanceof Time;
            boolean isTimestamp = value instanceof Timestamp;
            
            if (isDate || isTime || isTimestamp) {
                FastDateFormat dateFormat = null;
                // A given format string is handed to FastDateFormat, so it uses the pattern
                // letters of SimpleDateFormat.
                if (ctx.StringLiteral() != null && !ctx.StringLiteral().isEmpty()) {
                    String formatString = CSVRecordSplitter.unescapeSqlStringLiteral(ctx.StringLiteral(0).getText());
                    dateFormat = FastDateFormat.getInstance(formatString);
                } else {
                    // A string constant shaped like a date has already become a Timestamp in
                    // visitConstant, so without a format it is printed with the timestamp default,
                    // time of day included.
                    if (isDate) {
                        dateFormat = DATE_PARSER;
                    } else if (isTime) {
                        dateFormat = TIME_PARSER;
                    } else if (isTimestamp) {
                        dateFormat = TIMESTAMP_PARSER;
                    }
                }
                if (isDate) {
                    return dateFormat.format((Date)value);
                } 
                if (isTime) {
                    return dateFormat.format((Time)value);
                } 
                if (isTimestamp) {
                    return dateFormat.format((Timestamp)value);
                } 
                throw new UncheckedSQLException(
                    String.format("The date, time, or timestamp value '%s' is invalid", value.toString()),
                    "22007",
                    -180
                );
            } else {
                // A format string with a value that is not a date, time or timestamp is rejected
                // with SQLSTATE 22007.
                if (ctx.StringLiteral() != null && ctx.StringLiteral(0) != null) {
                    throw new UncheckedSQLException(
                            String.format("The date, time, or timestamp value '%s' is invalid", value.toString()),
                            "22007",
                            -180
                    );
                } else {
                    // TO_CHAR operation on non-date value => convert to string
                    return value.toString();
                }
            }
        } else if (ctx.TO_DATE() != null) {            
            Comparable value = visitColRef(ctx.colRef(0));
            if (value == null) {
                return null;
            }
            FastDateFormat dateFormat = null;
            if (ctx.StringLiteral() != null && !ctx.StringLiteral().isEmpty()) {
                String formatString = CSVRecordSplitter.unescapeSqlStringLiteral(ctx.StringLiteral(0).getText());
                dateFormat = FastDateFormat.getInstance(formatString);
            } else {
                dateFormat = DATE_PARSER;
            }
            try {
                // The value's text is parsed and its instant in milliseconds becomes the
                // java.sql.Date; a failed parse is reported with SQLSTATE 22007.
                return new Date(dateFormat.parse(value.toString()).getTime());
            } catch (ParseException ex) {
                throw new UncheckedSQLException(
                    String.format("The date, time, or timestamp value '%s' is invalid", value.toString()),
                    "22007",
                    -180
                );
            }
            
        } else if (ctx.TO_TIME() != null) {   
            Comparable value = visitColRef(ctx.colRef(0));
            if (value == null) {
                return null;
            }
            FastDateFormat dateFormat = null;
            if (ctx.StringLiteral() != null && !ctx.StringLiteral().isEmpty()) {
                String formatString = CSVRecordSplitter.unescapeSqlStringLiteral(ctx.StringLiteral(0).getText());
                dateFormat = FastDateFormat.getInstance(formatString);
            } else {
                dateFormat = TIME_PARSER;
            }
            try {
                // Same flow as TO_DATE, with HH:mm:ss as the default format and a java.sql.Time
                // result.
                return new Time(dateFormat.parse(value.toString()).getTime());
            } catch (ParseException ex) {
                throw new UncheckedSQLException(
                    String.format("The date, time, or timestamp value '%s' is invalid", value.toString()),
                    "22007",
                    -180
                );
            }
        } else if (ctx.TO_TIMESTAMP()!= null) {            
            Comparable value = visitColRef(ctx.colRef(0));
            if (value == null) {
                return null;
            }
            FastDateFormat dateFormat = null;
            if (ctx.StringLiteral() != null && !ctx.StringLiteral().isEmpty()) {
                String formatString = CSVRecordSplitter.unescapeSqlStringLiteral(ctx.StringLiteral(0).getText());
                dateFormat = FastDateFormat.getInstance(formatString);
            } else {
                dateFormat = TIMESTAMP_PARSER;
            }
            try {
                // Same flow as TO_DATE, with the hyphenated timestamp form as the default and a
                // Timestamp result.
                return new Timestamp(dateFormat.parse(value.toString()).getTime());
            } catch (ParseException ex) {
                throw new UncheckedSQLException(
                    String.format("The date, time, or timestamp value '%s' is invalid.", value.toString()),
                    "22007",
                    -180
                );
            }
            
        } else if (ctx.CONCAT() != null) {
            Comparable value1 = visitColRef(ctx.colRef(0));
            Comparable value2 = visitColRef(ctx.colRef(1));
            if (value1 == null || value2 == null) {
                return null;
            }
            // Both values are joined as text, so 1.50 and X give 1.50X.
            return value1.toString() + value2.toString();
            
        } else if (ctx.GETVARIABLE() != null) {
            if (ctx.StringLiteral() != null && !ctx.StringLiteral().isEmpty()) {
                // The variable name is matched without regard to case or surrounding blanks.
                String varName = CSVRecordSplitter.unescapeSqlStringLiteral(ctx.StringLiteral(0).getText()).trim().toUpperCase();
                String ret = null;
                String defaultValue = null;
                boolean hasDefaultValue = false;
                // A second argument is the default for unknown names; it is evaluated even when
                // the name is known, and then ignored.
                if (ctx.colRef() != null && !ctx.colRef().isEmpty()) {
                    hasDefaultValue = true;
                    Comparable c = visitColRef(ctx.colRef(0));
                    defaultValue = c == null ? null : c.toString();
                }
                switch (varName) {
                    case "SERVER_BUILD_DATE":
                        ret = Server.getServerBuildDate();
                        break;
                    case "SERVER_OPERATING_SYSTEM":
                    case "SERVER_OS":
                        // Built from the os.name, os.version and os.arch system properties, as
                        // name, version, then the architecture in parentheses.
                        ret = String.format("%s %s (%s)", System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"));
                        break;
                    case "SERVER_WORKING_DIRECTORY":
                    case "SERVER_WORKING_DIR":
                        ret = System.getProperty("user.dir");
                        break;
                    case "SERVER_DEFAULT_ENCODING":
                        ret = Charset.defaultCharset().displayName();
                        break;
                    default:
                        // An unknown name without a default fails with SQLSTATE 42815; with a null
                        // default the result is null.
                        if (hasDefaultValue) {
                            ret = defaultValue;
                        } else {
                            throw new UncheckedSQLException(
                                    "The data type, length, or value of argument 1 of GETVARIABLE is invalid",
                                    "42815",
                                    -171
                            );
                        }
                        break;
                }
                // A null result, from an unset property or a null default, comes back as SQL null
                // rather than being cut.
                if (ret == null) {
                    return null;
                }
                // GETVARIABLE results are limited to 255 characters
                return ret.length() > 255 ? ret.substring(0, 255) : ret;
            } else {
                throw new UncheckedSQLException(
                        "The data type, length, or value of argument 1 of GETVARIABLE is invalid",
                        "42815",
                        -171
                );
            }
        } else {
            // Reached only for a function keyword not handled above.
            throw new RuntimeException("Internal error");
        }
    }
    
    /**
     * Turns a numeric operand into a long for the bit functions. Byte arrays are read big-endian,
     * so bytes 0x01 0x02 give 258. Only the last eight bytes survive the shifts, so a longer array
     * keeps just its low 64 bits. A BigDecimal loses any fraction, and any value that does not fit
     * in a long is cut to its low 64 bits. A null operand never gets here: the bit functions are
     * null for it.
     */
    private long getLongValue(Comparable c) {
        if (c instanceof ComparableByteArray) {
            ComparableByteArray comparableByteArray = (ComparableByteArray) c;
            long longValue = 0;
            for (byte b : comparableByteArray.getByteArray()) {
                longValue <<= 8;
                // Masking with 0xFF stops sign extension, so byte 0xFF adds 255 instead of setting
                // every bit of the long.
                longValue |= b & 0xFFL;
            }
            return longValue;
            
        } else if (c instanceof BigDecimal) {
            BigDecimal bigDecimal = (BigDecimal) c;
            return bigDecimal.longValue();
            
        } else {
            // Strings and dates cannot take part in bit functions and fail with SQLSTATE 42604.
            throw new UncheckedSQLException(
                    "Could not convert " + c.getClass().getSimpleName() + " to numeric value",
                    "42604",
                    -103
            );
        }
    }
    
    @Override
    public Comparable visitParameterMarker(SQLParserParser.ParameterMarkerContext ctx) {
        if (parameterMarkerContents == null) {
            throw new RuntimeException("No parameter values provided");
        }
        // The marker's number from the grammar indexes the latest parameter values directly.
        int parameterMarkerIndex = ctx.no;

        Object value = parameterMarkerContents.getLatestValues()[parameterMarkerIndex];

        return (Comparable)value;
    }
    
    @Override
    public Comparable visitAtom(SQLParserParser.AtomContext ctx) {
        // A parenthesized sum may carry a unary minus; null passes through unchanged, and a
        // non-numeric value fails with SQLSTATE 42819.
        if (ctx.sum() != null) {
            Comparable c = visitSum(ctx.sum());
            if (ctx.MINUS() != null && c != null) {
                if (c instanceof BigDecimal) {
                    return ((BigDecimal) c).negate();
                } else {
                    throw new UncheckedSQLException(
                        "An operand of an arithmetic operation or an operand of a function that requires a number is not a number.",
                        "42819",
                        -402
                    );
                }
            } else {
                return c;                
            }
        } else if (ctx.parameterMarker() != null) {
            // Parameter markers, constants, CASE and functions are returned as they are, without
            // looking at any minus.
            return visitParameterMarker(ctx.parameterMarker());
        } else if (ctx.column() != null) {
            // A column with a unary minus is negated only when it holds a BigDecimal, and a null
            // column stays null.
            Comparable c = visitColumn(ctx.column());
            if (ctx.MINUS() != null && c != null) {
                if (c instanceof BigDecimal) {
                    return ((BigDecimal) c).negate();
                } else {
                    throw new UncheckedSQLException(
                        String.format("Column %s cannot be used for arithmetic operation", ctx.column().identifier().value),
                        "42819",
                        -402
                    );
                }
            } else {
                return c;                
            }
        } else if (ctx.constant() != null) {
            return visitConstant(ctx.constant());
        } else if (ctx.caseStatement() != null) {
            return visitCaseStatement(ctx.caseStatement());
        } else if (ctx.columnFunction() != null) {
            return visitColumnFunction(ctx.columnFunction());
        }
        // Reached only for an atom with none of the known alternatives.
        throw new RuntimeException("No viable alternative for atom");
    }

    @Override
    public Comparable visitIdentifier(SQLParserParser.IdentifierContext ctx) {
        String identifierValue = null;
        String text = ctx.getText();
        // A quoted identifier keeps its case and loses its quote characters, so "My Col" becomes
        // My Col, while my_col becomes MY_COL.
        if (text.charAt(0) == '"') {
            identifierValue = StringUtils.strip(text, "\"");
        } else {
            identifierValue = text.toUpperCase();
        }
        return identifierValue;
    }

    @Override
    public Comparable visitConstant(SQLParserParser.ConstantContext ctx) {
        if (ctx.NULL() != null) {
            return null;
        }
        if (ctx.StringLiteral() != null) {
            // Doubled single quotes collapse to one, so it''s becomes it's.
            String str = ctx.value;
            str = str.replaceAll("''", "'");
            try {
                // Date-only and time-only strings also become Timestamps, not Date or Time; a
                // time-only value lands on the epoch day.
                if (TIMESTAMP_PATTERN.matcher(str).matches()) {
                    return new Timestamp(TIMESTAMP_PARSER.parse(str).getTime());
                    
                } else if (DATE_PATTERN.matcher(str).matches()) {
                    return new Timestamp(DATE_PARSER.parse(str).getTime());

                } else if (TIME_PATTERN.matcher(str).matches()) {
                    return new Timestamp(TIME_PARSER.parse(str).getTime());

                } else {
                    return str;

                }
            } catch (ParseException e) {
                // A string shaped like a date that still fails to parse is logged and kept as
                // plain text.
                Logger.getLogger(EvaluationVisitor.class.getName()).log(Level.SEVERE, "Failed to parse timestamp {0}", str);
                return str;
            }
        }
        if (ctx.BinaryLiteral() != null) {
            final String binRepresentation = ctx.value;
            // Parsed as a signed long in base 2, so 1010 gives 10; more digits than a long holds
            // throw NumberFormatException.
            return new BigDecimal(Long.parseLong(binRepresentation, 2));
        }
        if (ctx.HexLiteral() != null) {
            final String hexRepresentation = ctx.value;
            try {
                // Two hex digits make one byte, so 0AFF gives two bytes; an odd number of digits
                // makes the decoder throw, wrapped in a RuntimeException.
                byte[] ret = Hex.decodeHex(hexRepresentation.toCharArray());
                return new ComparableByteArray(ret);
            } catch (DecoderException ex) {
                throw new RuntimeException(ex);
            }
        }
        if (ctx.number() != null) {
            // Built from the literal text, so the scale is kept: 1.50 has scale 2 and compares
            // equal to 1.5.
            return new BigDecimal(ctx.getText());
        }
        throw new RuntimeException("No viable alternative for constant");
    }

    /**
     * Evaluates the constants in order into an array of the same order; a NULL constant becomes a
     * null entry.
     */
    protected Comparable[] resolveConstants(List<SQLParserParser.ConstantContext> list) {
        int idx = 0;
        final Comparable[] rc = new Comparable[list.size()];
        for (final SQLParserParser.ConstantContext constant : list) {
            rc[idx] = visitConstant(constant);
            idx++;
        }
        return rc;
    }

    @Override
    public Comparable visitBool(SQLParserParser.BoolContext ctx) {
        // NOT over a null (unknown) result stays null, which the conjunction counts as false.
        if (null != ctx.NOT()) {
            Comparable b = visitBool(ctx.bool());
            return b == null ? null : !(Boolean) b;
        } else if (null != ctx.LPAREN()) {
            return visitDisjunction(ctx.disjunction());
        } else {
            // visitEquation returns a Boolean or null, and null passes through the cast for the
            // conjunction to handle.
            return (Boolean)visitEquation(ctx.equation());
        }
    }

    @Override
    public Comparable visitEquation(SQLParserParser.EquationContext ctx) {
        // A null left operand makes IS NULL true, IS NOT NULL false and any other equation null.
        // visitConjunction then turns that null into false.
        Comparable firstSum = visitSum(ctx.sum(0));
        if (firstSum == null) {
            return ctx.IS() != null ? (Boolean) (ctx.NOT() == null) : null;
        }
        // Execution only reaches this point when the operand is non-null, so IS NULL gives false
        // and IS NOT NULL gives true.
        if (ctx.IS() != null) {
            // disregard operator, because there is only IS NULL and IS NOT NULL
            return ctx.NOT() != null;            
        }
        // Membership uses compareTo, so 1 IN (1.00) is true; the list items must be constants, and
        // the loop stops at the first match.
        if (ctx.IN() != null) {
            if (ctx.NOT() != null) {
                for (final Comparable c : resolveConstants(ctx.getRuleContexts(SQLParserParser.ConstantContext.class))) {
                    if (firstSum.compareTo(c) == 0) {
                        return false;
                    }
                }
                return true;
            } else {
                for (final Comparable c : resolveConstants(ctx.getRuleContexts(SQLParserParser.ConstantContext.class))) {
                    if (firstSum.compareTo(c) == 0) {
                        return true;
                    }
                }
                return false;
            }
        }
        if (ctx.LIKE() != null) {
            // handle like
            String inputStr = (String)firstSum;
            // The pattern is the literal's text with doubled quotes collapsed, and % is the only
            // wildcard that is handled.
            String likePattern = CSVRecordSplitter.unescapeSqlStringLiteral(ctx.StringLiteral().getText());
            int wildCardCount = StringUtils.countMatches(likePattern, "%");
            
            // Without % the comparison is exact, so an underscore or any other character only
            // matches itself.
            if (wildCardCount == 0) {
               return inputStr.equals(likePattern);
            } else if (likePattern.equals("%")) {
                return true;
            } else if (likePattern.endsWith("%") && wildCardCount == 1) {
                String patternWithoutWildcard = likePattern.substring(0, likePattern.length() - 1);
                return inputStr.startsWith(patternWithoutWildcard);
            }
                
            Pattern pattern = likePatternMap.get(likePattern);
            if (pattern == null) {
                String patternStr = likePattern;
                // apply regex compatible transformation to pattern
                patternStr = patternStr.replace(".", "\\.");
                patternStr = patternStr.replace("(", "\\(");
                patternStr = patternStr.replace(")", "\\)");
                patternStr = patternStr.replace("[", "\\[");
                patternStr = patternStr.replace("]", "\\]");
                patternStr = patternStr.replace("?", "\\?");
                patternStr = patternStr.replace("*", "\\*");
                patternStr = patternStr.replace("^", "\\^");
                patternStr = patternStr.replace("~", "\\~");
                patternStr = patternStr.replace("+", "\\+");
                patternStr = patternStr.replace("-", "\\-");
                patternStr = patternStr.replace("$", "\\$");
                patternStr = patternStr.replace("%", ".*?");
                // The anchors make the regex match the whole input, as LIKE requires.
                pattern = Pattern.compile("^"+patternStr+"$");
                likePatternMap.put(likePattern, pattern);
                Logger.getLogger(EvaluationVisitor.class.getName()).log(Level.FINE, "Converted LIKE expression {0} to REGEX: {1}", new Object[]{likePattern,patternStr});
            }
            return pattern.matcher(inputStr).matches();
        }

        // A null right operand makes a binary comparison null, like a null left operand.
        Comparable secondSum = visitSum(ctx.sum(1));
        if (secondSum == null) {
            return null;
        }
        // Comparison goes through compareTo, so numbers compare by value and strings by their
        // characters in order.
        if (ctx.operator().OP_EQUALS() != null) {
            return firstSum.compareTo(secondSum) == 0;
        }
        // Either of the grammar's two not-equal tokens gives the same test.
        if (ctx.operator().OP_NOT_EQUALS1() != null || ctx.operator().OP_NOT_EQUALS2() != null) {
            return firstSum.compareTo(secondSum) != 0;
        }
        if (ctx.operator().OP_GREATER() != null) {
            return firstSum.compareTo(secondSum) > 0;
        }
        if (ctx.operator().OP_GREATER_THAN_OR_EQUALS() != null) {
            return firstSum.compareTo(secondSum) >= 0;
        }
        if (ctx.operator().OP_LESS() != null) {
            return firstSum.compareTo(secondSum) < 0;
        }
        if (ctx.operator().OP_LESS_THAN_OR_EQUALS() != null) {
            return firstSum.compareTo(secondSum) <= 0;
        }
        throw new RuntimeException("No viable alternative for equation");
    }

    @Override
    public Comparable visitDisjunction(SQLParserParser.DisjunctionContext ctx) {
        // The grammar nests OR to the right, and Java's || skips the rest once a conjunction is
        // true, so a OR b OR c stops at the first true part.
        if (ctx.disjunction() != null) {
            return (Boolean) visitConjunction(ctx.conjunction()) || (Boolean) visitDisjunction(ctx.disjunction());
        } else {
            return (Boolean) visitConjunction(ctx.conjunction());
        }
    }

    @Override
    public Comparable visitConjunction(SQLParserParser.ConjunctionContext ctx) {
        // An unknown result counts as false, and the conjunctions after it are then not evaluated.
        Comparable comparable = visitBool(ctx.bool());
        if (comparable == null) {
            return false;
        }
        if (ctx.conjunction() != null) {
            // Java's && skips the remaining conjunctions once one is false.
            return (Boolean)comparable && (Boolean) visitConjunction(ctx.conjunction());
        } else {
            return (Boolean)comparable;
        }
    }
    
    /**
     * The visit methods override methods that declare no checked exceptions, so SQL errors are
     * thrown as this unchecked type carrying the SQLSTATE and vendor code needed to build an
     * SQLException.
     */
    static class UncheckedSQLException extends RuntimeException {
        private final String state;
        private final int vendorCode;

        public UncheckedSQLException(String message, String state, int vendorCode) {
            super(message);
            this.state = state;
            this.vendorCode = vendorCode;
        }

        public String getState() {
            return state;
        }

        public int getVendorCode() {
            return vendorCode;
        }
    
    }
}
