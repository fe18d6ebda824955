package de.welmevan.jdbcserver.evaluation;

import de.welmevan.jdbcserver.command.sql.StatementCommand;
import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserBaseVisitor;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Visits a "sum" parser rule context to find out what the data type will be.
 */
public class ColumnDefinitionVisitor extends SQLParserBaseVisitor<ColumnDefinition> {

    /**
     * Inclusive bounds for fitting a non-negative literal into the smallest whole integer type.
     */
    private static final BigDecimal BD_SHORT_MIN = new BigDecimal(Short.MIN_VALUE);
    private static final BigDecimal BD_SHORT_MAX = new BigDecimal(Short.MAX_VALUE);
    private static final BigDecimal BD_INT_MIN = new BigDecimal(Integer.MIN_VALUE);
    private static final BigDecimal BD_INT_MAX = new BigDecimal(Integer.MAX_VALUE);
    private static final BigDecimal BD_LONG_MIN = new BigDecimal(Long.MIN_VALUE);
    private static final BigDecimal BD_LONG_MAX = new BigDecimal(Long.MAX_VALUE);

    /**
     * This instance's column's table definition
     */
    private final TableDefinition td;
    /**
     * This instance's column name
     */
    private final String columnName;
    /**
     * Contains a SQLException if present
     */
    private SQLException ex = null;

    /**
     * Creates a new instance of this class
     *
     * @param td         The columns's table definition
     * @param columnName The name of the column to get the definition from
     */
    public ColumnDefinitionVisitor(TableDefinition td, String columnName) {
        this.td = td;
        this.columnName = columnName;
    }

    /**
     * Checks if the specified data type is a whole integer type
     *
     * @param type The type to check
     * @return True if so, false otherwise
     */
    public static boolean isWholeIntegerDatatype(int type) {
        switch (type) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                return true;
        }
        return false;
    }

    /**
     * Checks if the specified data type is a numeric type
     *
     * @param type The type to check
     * @return True if so, false otherwise
     */
    public static boolean isNumericDatatype(int type) {
        switch (type) {
            case Types.BIGINT:
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.INTEGER:
            case Types.REAL:
            case Types.SMALLINT:
                return true;
        }
        return false;
    }

    /**
     * Checks if the specified data type is a string type
     *
     * @param type The type to check
     * @return True if so, false otherwise
     */
    public static boolean isStringDatatype(int type) {
        switch (type) {
            case Types.LONGNVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                return true;
        }
        return false;
    }

    /**
     * Checks if the specified data type is a binary type
     *
     * @param type The type to check
     * @return True if so, false otherwise
     */
    public static boolean isBinaryDatatype(int type) {
        switch (type) {
            case Types.BINARY:
            case Types.VARBINARY:
                return true;
        }
        return false;
    }

    /**
     * Tries to determine the most appropriate data type for the specified number and creates a column definition
     * instance from it
     *
     * @param num        The big decimal number
     * @param columnName The column name
     * @return The column definition instance to be filled with the columns properties
     */
    public static ColumnDefinition getColumnDefinition(BigDecimal num, String columnName) {
        // Picks SMALLINT, INTEGER or BIGINT for a non-negative whole value, checked in that order,
        // and DECIMAL for a negative, fractional or larger one. For example, 300 gives SMALLINT
        // length 2, 40000 gives INTEGER length 4, -5 gives DECIMAL with precision 1 and scale 0,
        // and 2.50 gives DECIMAL with precision 3 and scale 2.
        ColumnDefinition cd = new ColumnDefinition(columnName, new String[0]);
        // abs() equals the value only for zero and positives, so zero takes this branch.
        if (num.abs().equals(num) && num.scale() == 0 && num.compareTo(BD_LONG_MAX) <= 0) {
            // non-negative whole number within the 64 bit range
            if (num.compareTo(BD_SHORT_MIN) >= 0 && num.compareTo(BD_SHORT_MAX) <= 0) {
                // a number within the short range
                cd.setType(Types.SMALLINT);
                cd.setLength(2); // 16 bit
                cd.setScale(0);
            } else if (num.compareTo(BD_INT_MIN) >= 0 && num.compareTo(BD_INT_MAX) <= 0) {
                // a number within the int range
                cd.setType(Types.INTEGER);
                cd.setLength(4); // 32 bit
                cd.setScale(0);
            } else if (num.compareTo(BD_LONG_MIN) >= 0 && num.compareTo(BD_LONG_MAX) <= 0) {
                // a number within the 64 bit long range
                cd.setType(Types.BIGINT);
                cd.setLength(8); // 64 bit
                cd.setScale(0);
            }
        } else {
            // negatives, fractions and numbers past the 64 bit range always to decimal
            cd.setType(Types.DECIMAL);
            // For DECIMAL, length is the count of significant digits; for example, -12.34 gives
            // length 4 and scale 2.
            cd.setLength(num.precision());
            cd.setScale(num.scale());
        }

        return cd;
    }

    /**
     * Creates a column definition instance from the specified String
     *
     * @param s          The string
     * @param columnName The column name
     * @return The column definition instance to be filled with the columns properties
     */
    public static ColumnDefinition getColumnDefinition(String s, String columnName) {
        // A null string gives a nullable VARCHAR of length 1. Otherwise the length is the
        // character count and the column is not nullable.
        ColumnDefinition cd = new ColumnDefinition(columnName, new String[0]);
        cd.setType(Types.VARCHAR);
        if (s == null) {
            cd.setLength(1);
            cd.setNullable(true);
        } else {
            cd.setLength(s.length());
            cd.setNullable(false);
        }
        cd.setScale(0);
        return cd;
    }

    /**
     * Keeps only the first error, so later cascading failures in the same pass don't replace the
     * root cause.
     */
    private void setException(SQLException ex) {
        if (this.ex == null) {
            this.ex = ex;
        }
    }

    /**
     * Determine the most appropriate data type for the given column reference tree node and fill the returned
     * ColumnDefinition instance with the data
     *
     * @param colRef The tree to process
     * @return An instance of ColumnDefinition with attributes set according to rules applied
     */
    public ColumnDefinition getColumnDefinitionFor(SQLParserParser.ColRefContext colRef) throws SQLException {
        // Clears any error left from an earlier call, since one instance can be reused for several
        // column references.
        ex = null;
        // Errors found during the walk are recorded rather than thrown, so the walk still returns
        // a definition. Only the first recorded error is raised here.
        ColumnDefinition ret = visitSum(colRef.sum()); // recursively run through all nodes
        if (ex != null) {
            throw ex;
        }
        return ret;
    }

    /**
     * The order of the checks sets the precedence: DOUBLE, then FLOAT or REAL (both give FLOAT),
     * DECIMAL, BIGINT, INTEGER, SMALLINT. For strings, any CHAR gives CHAR, otherwise VARCHAR. Two
     * equal types of another kind, such as two DATEs, give that type. Any other pair records a 42815
     * error and returns 0.
     */
    public int getWidestDataType(int t1, int t2) {
        if (isNumericDatatype(t1) && isNumericDatatype(t2)) {
            // if one is DOUBLE, DOUBLE will win
            if (t1 == Types.DOUBLE || t2 == Types.DOUBLE) {
                return Types.DOUBLE;
            }
            // if one is FLOAT or REAL, FLOAT will win
            if (t1 == Types.FLOAT || t2 == Types.FLOAT
                    || t1 == Types.REAL || t2 == Types.REAL) {
                return Types.FLOAT;
            }
            // if one is DECIMAL, DECIMAL will win
            if (t1 == Types.DECIMAL || t2 == Types.DECIMAL) {
                return Types.DECIMAL;
            }
            // if one is BIGINT, BIGINT will win
            if (t1 == Types.BIGINT || t2 == Types.BIGINT) {
                return Types.BIGINT;
            }
            // if one is INT, INT will win
            if (t1 == Types.INTEGER || t2 == Types.INTEGER) {
                return Types.INTEGER;
            }
            // if one is SHORT, SHORT will win
            if (t1 == Types.SMALLINT || t2 == Types.SMALLINT) {
                return Types.SMALLINT;
            }
        } else if (isStringDatatype(t1) && isStringDatatype(t2)) {
            // if one is CHAR, CHAR will win
            if (t1 != Types.CHAR && t2 != Types.CHAR) {
                return Types.VARCHAR;
            }
            return Types.CHAR;
        } else if (t1 == t2) {
            return t1;
        }
        setException(new SQLException("The data type " + t1 + " is not compatible with " + t2, "42815", -171));
        return 0;
    }

    /**
     * Equal types always pass, including types outside the numeric and string groups. Mixed pairs
     * pass only within the same group.
     */
    public boolean isTypeCompatible(int t1, int t2) {
        if (t1 == t2) {
            return true;
        }
        if (isNumericDatatype(t1) && isNumericDatatype(t2)) {
            return true;
        }
        if (isStringDatatype(t1) && isStringDatatype(t2)) {
            return true;
        }
        return false;
    }

    @Override
    public ColumnDefinition visitSum(SQLParserParser.SumContext ctx) {
        // With no product child, only the nested sum is typed, and it must be numeric.
        if (ctx.product() == null) {
            ColumnDefinition cd = visitSum(ctx.sum());
            if (!isNumericDatatype(cd.getType())) {
                setException(new SQLException("An operand of an arithmetic operation or an operand of a function that requires a number is not a number.", "42819", -402));
            }

            return cd;
        }
        ColumnDefinition cdLeft = visitProduct(ctx.product());
        if (ctx.sum() == null) {
            return cdLeft;
        }
        ColumnDefinition cdRight = visitSum(ctx.sum());
        // Only the type is widened. Length, scale and nullability stay those of the left operand.
        if (isNumericDatatype(cdLeft.getType()) && isNumericDatatype(cdRight.getType())) {
            cdLeft.setType(getWidestDataType(cdLeft.getType(), cdRight.getType()));
        } else {
            setException(new SQLException("An operand of an arithmetic operation or an operand of a function that requires a number is not a number.", "42819", -402));
        }

        return cdLeft;
    }

    @Override
    public ColumnDefinition visitProduct(SQLParserParser.ProductContext ctx) {
        // The left atom's definition is changed in place and returned. visitColumn hands out a
        // copy, so table definitions are not altered.
        ColumnDefinition cdLeft = visitAtom(ctx.atom());
        if (ctx.product() == null) {
            return cdLeft;
        }
        ColumnDefinition cdRight = visitProduct(ctx.product());
        if (isNumericDatatype(cdLeft.getType()) && isNumericDatatype(cdRight.getType())) {
            cdLeft.setType(getWidestDataType(cdLeft.getType(), cdRight.getType()));
        } else {
            setException(new SQLException("The character value for the CAST, DECIMAL, FLOAT, or INTEGER scalar function is invalid.", "22018", -420));
        }
        return cdLeft;
    }

    @Override
    public ColumnDefinition visitAtom(SQLParserParser.AtomContext ctx) {
        if (ctx.sum() != null) {
            return visitSum(ctx.sum());
        }
        if (ctx.parameterMarker() != null) {
            // The type of a parameter marker is unknown here, so an error is recorded and a bare
            // definition is returned so the walk can go on.
            setException(new SQLException("A parameter marker is not allowed.", "42610", -418));
            return new ColumnDefinition(columnName);
        }
        if (ctx.column() != null) {
            return visitColumn(ctx.column());
        }
        if (ctx.constant() != null) {
            return visitConstant(ctx.constant());
        }
        if (ctx.caseStatement() != null) {
            return visitCaseStatement(ctx.caseStatement());
        }
        if (ctx.columnFunction() != null) {
            return visitColumnFunction(ctx.columnFunction());
        }
        // Reached only if the atom has none of the alternatives handled above.
        throw new RuntimeException("Internal error");
    }

    @Override
    public ColumnDefinition visitColumn(SQLParserParser.ColumnContext ctx) {
        // An unknown column is thrown at once, wrapped unchecked, instead of being recorded
        // through setException.
        ColumnDefinition columnDefinition = td.getColumnDefinition(ctx.identifier().value);
        if (columnDefinition == null) {
            SQLException e = new SQLException(String.format("The table %s.%s does not have a column called %s", td.getSchema(), td.getName(), ctx.identifier().value), "42703", -206);
            Logger.getLogger(StatementCommand.class.getName()).log(Level.FINE, e.getMessage(), e);
            throw new RuntimeException(e);
        }
        // Returns a copy because callers call setType on the result, which would otherwise change
        // the table's own definition.
        return columnDefinition.deepCopy();
    }

    @Override
    public ColumnDefinition visitConstant(SQLParserParser.ConstantContext ctx) {
        if (ctx.StringLiteral() != null) {
            // string
            String val = ctx.StringLiteral().getText();
            return getColumnDefinition(val, columnName);
        }
        if (ctx.HexLiteral() != null) {
            // hex
            String val = ctx.HexLiteral().getText();
            return getColumnDefinition(val, columnName);
        }
        if (ctx.number() != null) {
            // number
            BigDecimal val = new BigDecimal(ctx.number().getText());
            return getColumnDefinition(val, columnName);
        }
        if (ctx.NULL() != null) {
            // null
            ColumnDefinition cd = new ColumnDefinition(columnName, new String[0]);
            // NULL is typed as CHAR, so it combines with string results but not with numeric ones.
            cd.setType(Types.CHAR);
            return cd;
        }
        // shouldn't arrive here
        throw new RuntimeException("Internal error");
    }

    @Override
    public ColumnDefinition visitCaseStatement(SQLParserParser.CaseStatementContext ctx) {
        if (ctx.simpleCaseStatement() != null) {
            return visitSimpleCaseStatement(ctx.simpleCaseStatement());
        }
        if (ctx.complexCaseStatement() != null) {
            return visitComplexCaseStatement(ctx.complexCaseStatement());
        }
        // shouldn't arrive here
        throw new RuntimeException("Internal error");
    }

    @Override
    public ColumnDefinition visitSimpleCaseStatement(SQLParserParser.SimpleCaseStatementContext ctx) {
        ColumnDefinition firstCd = null;
        // The sum list alternates WHEN value and THEN result, so i + 1 is the result. Stepping by
        // 2 skips the compared values.
        for (int i = 0; i < ctx.sum().size(); i += 2) {
            SQLParserParser.SumContext thenSum = ctx.sum(i + 1);
            if (i == 0) {
                firstCd = visitSum(thenSum);
            } else {
                ColumnDefinition nextCd = visitSum(thenSum);
                // Stops at the first incompatible result. The type widened so far is returned with
                // the recorded error.
                if (!isTypeCompatible(firstCd.getType(), nextCd.getType())) {
                    setException(new SQLException("The result expressions in a CASE expression are not compatible.","42804", -581));
                    return firstCd;
                }
                firstCd.setType(getWidestDataType(firstCd.getType(), nextCd.getType()));
            }
        }
        if (ctx.elseClause() != null) {
            // ELSE takes part in widening like any THEN result.
            ColumnDefinition nextCd = visitSum(ctx.elseClause().sum());
            if (!isTypeCompatible(firstCd.getType(), nextCd.getType())) {
                setException(new SQLException("The result expressions in a CASE expression are not compatible.", "42804", -581));
                return firstCd;
            }
            firstCd.setType(getWidestDataType(firstCd.getType(), nextCd.getType()));
        }
        return firstCd;
    }

    @Override
    public ColumnDefinition visitComplexCaseStatement(SQLParserParser.ComplexCaseStatementContext ctx) {
        ColumnDefinition firstCd = null;
        // Every sum in this list is treated as a result expression and widened into the first one.
        for (int i = 0; i < ctx.sum().size(); i++) {
            SQLParserParser.SumContext thenSum = ctx.sum(i);
            if (i == 0) {
                firstCd = visitSum(thenSum);
            } else {
                ColumnDefinition nextCd = visitSum(thenSum);
                if (!isTypeCompatible(firstCd.getType(), nextCd.getType())) {
                    setException(new SQLException("The result expressions in a CASE expression are not compatible.", "42804", -581));
                    return firstCd;
                }
                firstCd.setType(getWidestDataType(firstCd.getType(), nextCd.getType()));
            }
        }
        if (ctx.elseClause() != null) {
            ColumnDefinition nextCd = visitSum(ctx.elseClause().sum());
            if (!isTypeCompatible(firstCd.getType(), nextCd.getType())) {
                setException(new SQLException("The result expressions in a CASE expression are not compatible.", "42804", -581));
                return firstCd;
            }
            firstCd.setType(getWidestDataType(firstCd.getType(), nextCd.getType()));
        }
        return firstCd;
    }

    @Override
    public ColumnDefinition visitColumnFunction(SQLParserParser.ColumnFunctionContext ctx) {
        if (ctx.HEX() != null) {
            ColumnDefinition cd = new ColumnDefinition(columnName, new String[0]);
            cd.setType(Types.VARCHAR);
            ColumnDefinition originalCd = visitColRef(ctx.colRef(0));
            // HEX yields two characters per source byte; for example, a length of 10 gives 20.
            cd.setLength(originalCd.getLength() * 2);
            return cd;
        }
        if (ctx.LENGTH() != null) {
            ColumnDefinition cd = new ColumnDefinition(columnName, new String[0]);
            // LENGTH always yields SMALLINT, whatever its argument is.
            cd.setType(Types.SMALLINT);
            cd.setLength(2);
            return cd;
        }
        // Two-argument MAX and MIN take the widest type of both arguments, starting from the left
        // one. An incompatible pair records an error and returns the left one unchanged.
        if (ctx.MAX() != null || ctx.MIN() != null) {
            ColumnDefinition cdLeft = visitColRef(ctx.colRef(0));
            ColumnDefinition cdRight = visitColRef(ctx.colRef(1));
            if (isTypeCompatible(cdLeft.getType(), cdRight.getType())) {
                cdLeft.setType(getWidestDataType(cdLeft.getType(), cdRight.getType()));
                return cdLeft;
            }
            setException(new SQLException("The operands of an arithmethic or compare operation are not compatible", "42818", -401));
            return cdLeft;
        }
        if (ctx.SUBSTR() != null) {
            ColumnDefinition originalCd = visitColRef(ctx.colRef(0));
            if (isStringDatatype(originalCd.getType())) {
                // The start position and the optional length must be whole integer types. The
                // result keeps the source column's definition, including its full length.
                ColumnDefinition cdStartPos = visitSum(ctx.sum(0));
                if (!isWholeIntegerDatatype(cdStartPos.getType())) {
                    setException(new SQLException("An operand of an arithmetic operation or an operand of a function that requires a number is not a number.", "42819", -402));
                    return originalCd;
                }
                if (ctx.sum().size() == 2) {
                    ColumnDefinition cdLength = visitSum(ctx.sum(1));
                    if (!isWholeIntegerDatatype(cdLength.getType())) {
                        setException(new SQLException("An operand of an arithmetic operation or an operand of a function that requires a number is not a number.", "42819", -402));
                        return originalCd;
                    }
                }
                return originalCd;
            }
            setException(new SQLException("The data type, length, or value of argument 1 of SUBSTR is invalid", "42815", -171));
            return originalCd;
        }
        if (ctx.TO_CHAR() != null) {
            ColumnDefinition cd = new ColumnDefinition(columnName, new String[0]);
            cd.setType(Types.VARCHAR);
            ColumnDefinition originalCd = visitColRef(ctx.colRef(0));
            // The length is at least 128; for example, a source of length 10 gives 128.
            cd.setLength(Math.max(originalCd.getLength(), 128));
            cd.setNullable(true);
            return cd;
        }
        if (ctx.STRIP() != null) {
            ColumnDefinition cd = new ColumnDefinition(columnName, new String[0]);
            cd.setType(Types.VARCHAR);
            ColumnDefinition originalCd = visitColRef(ctx.colRef(0));
            cd.setLength(originalCd.getLength());
            cd.setNullable(originalCd.isNullable());
            return cd;
        }
        if (ctx.CONCAT() != null) {
            ColumnDefinition cd = new ColumnDefinition(columnName, new String[0]);
            cd.setType(Types.VARCHAR);
            ColumnDefinition originalCd1 = visitColRef(ctx.colRef(0));
            ColumnDefinition originalCd2 = visitColRef(ctx.colRef(1));
            // The length is the sum of both inputs, and the result is nullable if either input is.
            cd.setLength(originalCd1.getLength() + originalCd2.getLength());
            cd.setNullable(originalCd1.isNullable() || originalCd2.isNullable());
            return cd;
        }
        if (ctx.UPPER() != null) {
            ColumnDefinition cd = new ColumnDefinition(columnName, new String[0]);
            cd.setType(Types.VARCHAR);
            ColumnDefinition originalCd = visitColRef(ctx.colRef(0));
            cd.setLength(originalCd.getLength());
            cd.setNullable(originalCd.isNullable());
            return cd;
        }
        if (ctx.LOWER() != null) {
            ColumnDefinition cd = new ColumnDefinition(columnName, new String[0]);
            cd.setType(Types.VARCHAR);
            ColumnDefinition originalCd = visitColRef(ctx.colRef(0));
            cd.setLength(originalCd.getLength());
            cd.setNullable(originalCd.isNullable());
            return cd;
        }
        if (ctx.TO_DATE() != null) {
            ColumnDefinition cd = new ColumnDefinition(columnName, new String[0]);
            cd.setType(Types.DATE);
            // The fixed lengths are the character widths of the textual forms: 10 for DATE, 8 for
            // TIME, 26 for TIMESTAMP.
            cd.setLength(10);
            cd.setNullable(true);
            return cd;
        }
        if (ctx.TO_TIME() != null) {
            ColumnDefinition cd = new ColumnDefinition(columnName, new String[0]);
            cd.setType(Types.TIME);
            cd.setLength(8);
            cd.setNullable(true);
            return cd;
        }
        if (ctx.TO_TIMESTAMP() != null) {
            ColumnDefinition cd = new ColumnDefinition(columnName, new String[0]);
            cd.setType(Types.TIMESTAMP);
            cd.setLength(26);
            cd.setNullable(true);
            return cd;
        }
        if (ctx.BITAND() != null || ctx.BITOR() != null || ctx.BITXOR() != null || ctx.BITNOT() != null) {
            // The bit functions work on long values and give BIGINT.
            ColumnDefinition cd = new ColumnDefinition(columnName, new String[0]);
            cd.setType(Types.BIGINT);
            cd.setLength(8);
            return cd;
        }
        if (ctx.GETVARIABLE() != null) {
            ColumnDefinition cd = new ColumnDefinition(columnName, new String[0]);
            cd.setType(Types.VARCHAR);
            cd.setLength(255);
            cd.setNullable(true);
            return cd;
        }
        throw new RuntimeException("Internal error");
    }

}
