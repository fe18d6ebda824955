package de.welmevan.jdbcserver.index;

import de.welmevan.jdbcserver.accessor.DataAccessor;
import de.welmevan.jdbcserver.command.sql.ParameterValueData;
import de.welmevan.jdbcserver.evaluation.EvaluationVisitor;
import de.welmevan.jdbcserver.jdbccomm.struct.ColumnDefinition;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.util.ComparableByteArray;
import de.welmevan.jdbcserver.jdbccomm.util.Pair;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserBaseVisitor;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Creates the values for keys for index queries.
 */
class IndexQueryByteBuilderVisitor extends
	SQLParserBaseVisitor<Pair<Boolean, List<ByteBuffer>>> {

    /**
     * The patterns take literals in the form the parsers below read: yyyy-MM-dd, HH:mm:ss and
     * yyyy-MM-dd-HH:mm:ss.SSS.
     */
    private static final Pattern DATE_PATTERN = Pattern
	    .compile("[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}");

    private static final Pattern TIME_PATTERN = Pattern
	    .compile("[0-9]{2}:[0-9]{2}:[0-9]{2}");

    private static final Pattern TIMESTAMP_PATTERN = Pattern
	    .compile("[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}");

    /**
     * FastDateFormat instances are thread-safe, so these could be shared, though they are held per
     * visitor.
     */
    private final FastDateFormat TIMESTAMP_PARSER = FastDateFormat
	    .getInstance("yyyy-MM-dd-HH:mm:ss.SSS");

    private final FastDateFormat TIME_PARSER = FastDateFormat
	    .getInstance("HH:mm:ss");

    private final FastDateFormat DATE_PARSER = FastDateFormat
	    .getInstance("yyyy-MM-dd");

    /**
     * Data accessors for the columns of the table.
     */
    private final DataAccessor[] dataAccessors;

    private final TableDefinition tableDefinition;

    private final int sizeOfBuffer;

    /**
     * The keys offset.
     */
    private int keyOffset = 0;

    /**
     * The object, which collects the information for the current byte value of
     * a leaf.
     */
    private ByteBuffer currentByteBuffer;

    /**
     * Values of the parameter markers. Attribute is null only if none are
     * given.
     */
    private ParameterValueData parameterMarkerContents;

    /**
     * Creates the byte platform indifferent byte[] buffers with the values from
     * the given condition. Will return only such keys that can be accessed via
     * index-accesss (for details see
     * {@link IndexQueryDetectorVisitor#visitDisjunction(de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser.DisjunctionContext)}
     * ).<br/>
     * The constructed byte buffer may be distributed to several byte buffers,
     * iff there are not-matching IN conditions for columns in the key.<br/>
     * <br/>
     * It must be ensured via {@link IndexQueryDetectorVisitor#visitDisjunction}
     * prior to any call to {@link #visitDisjunction} or one of the other calls,
     * that all this can be transferred to the index-access.
     * 
     * @param tabeDefinition
     *            Column definition of the table, which is queried.
     * @param dataAccessors
     *            Data accessors for accessing the tables columns
     * @param parameterMarkerContents
     *            Values of the parameter markers.
     */
    public IndexQueryByteBuilderVisitor(TableDefinition tabeDefinition,
	    DataAccessor[] dataAccessors,
	    ParameterValueData parameterMarkerContents) {
	this.dataAccessors = dataAccessors;
	this.tableDefinition = tabeDefinition;

	// Sum up the sizes of all key fields
	int calculatedSizeOfBuffer = 0;
	// Only columns with a key sequence add to the size. Example: key columns with display lengths
	// 4 and 8 give a 12-byte buffer.
	for (ColumnDefinition column : tabeDefinition.getColumns()) {
	    if (column.getKeySequence() != -1) {
		calculatedSizeOfBuffer += dataAccessors[tableDefinition
			.indexOfColumn(column.getName())].getField()
			.getDisplayLength();
	    }
	    // Buffer positions are relative to the first key column's record position, so accessors
	    // write at position minus this offset.
	    if (column.getKeySequence() == 1) {
		// The first key column determines the key offset.
		this.keyOffset = dataAccessors[tableDefinition
			.indexOfColumn(column.getName())].getPosition();
	    }
	}
	this.sizeOfBuffer = calculatedSizeOfBuffer;
	this.parameterMarkerContents = parameterMarkerContents;

    }

    /**
     * Returns the offset of the keys for the table.
     * 
     * @return Offset of the keys.
     */
    public int getKeyOffset() {
	return this.keyOffset;
    }

    /**
     * For details see
     * {@link IndexQueryDetectorVisitor#visitDisjunction(de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser.DisjunctionContext)}
     * .
     * 
     * @param ctx
     *            Root of the disjunction tree.
     * @return Tuple of one boolean, that states, if the condition can be
     *         handled (if
     *         {@link IndexQueryDetectorVisitor#visitDisjunction(de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser.DisjunctionContext)}
     *         returns true, this returns true too) and a list of buffers. The
     *         list is only non-null, iff the first element of the tuple is
     *         true. Additionally every element in this list is non-null. The
     *         list contains the extracted keys for each element in the
     *         disjunction (e.g. of an IN predicate), if at least
     *         {@link ByteBuffer#getFinalBuffer()} returns a non-null value for
     *         every element in the list.
     */
    @Override
    public Pair<Boolean, List<ByteBuffer>> visitDisjunction(
	    SQLParserParser.DisjunctionContext ctx) {

	// Results of all branches are collected in order; one failing branch makes the whole
	// disjunction fail.
	List<ByteBuffer> cummulatedResult = new LinkedList<ByteBuffer>();

	if (ctx != null) {
	    // Children include terminal tokens such as OR; visiting them yields null, and null results
	    // are skipped.
	    for (ParseTree parseTree : ctx.children) {
		// A sub-disjunction produces a new buffer, if the present one
		// is filled.
		this.currentByteBuffer = null;
		Pair<Boolean, List<ByteBuffer>> subResult = this
			.visit(parseTree);
		if (subResult != null) {
		    if (subResult.first()) {
			// It is ensured, that if first is true, second is also
			// non-null
			// and that each element in second is non-null.
			for (ByteBuffer byteBuffer : subResult.second()) {
			    cummulatedResult.add(byteBuffer);
			}
		    } else {
			return new Pair<Boolean, List<ByteBuffer>>(false, null);
		    }
		}
	    }
	    // May be true with an empty list if no child produced a buffer; callers then get no keys
	    // to look up.
	    return new Pair<Boolean, List<ByteBuffer>>(true, cummulatedResult);
	}
	// A missing WHERE condition means no index access.
	return new Pair<Boolean, List<ByteBuffer>>(false, null);
    }

    /**
     * Creates a new buffer for the conjunction, if none is present yet, and
     * visits its children.
     * 
     * @param ctx
     *            Root of the conjunction tree.
     * @return Result of visiting the children of the conjunction.
     */
    @Override
    public Pair<Boolean, List<ByteBuffer>> visitConjunction(
	    SQLParserParser.ConjunctionContext ctx) {
	// Reuses the buffer of an enclosing conjunction, so all equations of one conjunction fill the
	// same key buffer.
	if (this.currentByteBuffer == null) {
	    this.currentByteBuffer = new ByteBuffer(this.sizeOfBuffer);
	}
	return super.visitConjunction(ctx);
    }

    /**
     * For details see
     * {@link IndexQueryDetectorVisitor#visitColumn(de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser.ColumnContext)}
     * .
     */
    @Override
    public Pair<Boolean, List<ByteBuffer>> visitColumn(
	    SQLParserParser.ColumnContext ctx) {
	return new Pair<Boolean, List<ByteBuffer>>(true, null);
    }

    /**
     * For details see
     * {@link IndexQueryDetectorVisitor#visitOperator(de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser.OperatorContext)}
     * .
     */
    @Override
    public Pair<Boolean, List<ByteBuffer>> visitOperator(
	    SQLParserParser.OperatorContext ctx) {
	if (null != ctx.OP_EQUALS()) {
	    return new Pair<Boolean, List<ByteBuffer>>(true, null);
	}
	return new Pair<Boolean, List<ByteBuffer>>(false, null);
    }

    /**
     * For details see
     * {@link IndexQueryDetectorVisitor#visitConstant(de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser.ConstantContext)}
     * .
     */
    @Override
    public Pair<Boolean, List<ByteBuffer>> visitConstant(
	    SQLParserParser.ConstantContext ctx) {
	if (ctx.StringLiteral() != null) {
	    return new Pair<Boolean, List<ByteBuffer>>(true, null);
	} else if (ctx.number() != null) {
	    return new Pair<Boolean, List<ByteBuffer>>(true, null);
	}

	return new Pair<Boolean, List<ByteBuffer>>(false, null);
    }

    /**
     * For details see
     * {@link IndexQueryDetectorVisitor#visitParameterMarker(de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser.ParameterMarkerContext)}
     * .
     */
    @Override
    public Pair<Boolean, List<ByteBuffer>> visitParameterMarker(
	    SQLParserParser.ParameterMarkerContext ctx) {
	// Parameter markers need values at build time; without them the index key cannot be filled.
	if (this.parameterMarkerContents == null) {
	    throw new RuntimeException("No parameter values provided");
	}
	return new Pair<Boolean, List<ByteBuffer>>(true, null);
    }

    /**
     * For details see
     * {@link #visitDisjunction(de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser.DisjunctionContext)}
     * .
     */
    @Override
    public Pair<Boolean, List<ByteBuffer>> visitEquation(
	    SQLParserParser.EquationContext ctx) {
	if (ctx.operator() != null) {
	    SQLParserParser.SumContext columnCtx = null;
	    SQLParserParser.SumContext constantCtx = null;
	    // Column and constant may appear on either side, so both x = 5 and 5 = x are accepted.
	    if (isColumn(ctx.sum(0))) {
		columnCtx = ctx.sum(0);
	    } else if (isColumn(ctx.sum(1))) {
		columnCtx = ctx.sum(1);
	    }
	    if (isConstant(ctx.sum(0))) {
		constantCtx = ctx.sum(0);
	    } else if (isConstant(ctx.sum(1))) {
		constantCtx = ctx.sum(1);
	    }
	    if (columnCtx == null || constantCtx == null) {
		return new Pair<Boolean, List<ByteBuffer>>(false, null);
	    }

	    // Visit the (sub-)parts to obtain a positive answer of each part.
	    Pair<Boolean, List<ByteBuffer>> columnValue = this
		    .visitSum(columnCtx);
	    Pair<Boolean, List<ByteBuffer>> constantValue = this
		    .visitSum(constantCtx);
	    Pair<Boolean, List<ByteBuffer>> op = this.visitOperator(ctx
		    .operator());
	    // Only equality with a supported constant or marker is allowed, mirroring the detector
	    // visitor.
	    if (columnValue.first() && constantValue.first() && op.first()) {
		// Detects, if the table contains the column. Returns null, iff
		// not.
		Field field = getField(columnCtx);
		if (field != null) {
		    String columnName = columnCtx.product().atom().column()
			    .identifier().value;
		    ColumnDefinition columnDefinition = tableDefinition
			    .getColumnDefinition(columnName);
		    int indexOfColumn = tableDefinition
			    .indexOfColumn(columnName);

		    // This may produce a new buffer, iff following columns are
		    // not indexed
		    // at this level of the conjunction!
		    if (this.currentByteBuffer == null) {
			// Covers an equation reached outside any conjunction, such as a lone predicate
			// directly under the disjunction.
			this.currentByteBuffer = new ByteBuffer(
				this.sizeOfBuffer);
		    }

		    // Non-key columns are still accepted but leave the buffer unchanged, so they do not
		    // constrain the key.
		    if (columnDefinition.getKeySequence() != -1) {
			// The column is a part of the index.
			try {
			    Object value = null;
			    if (constantCtx.product().atom().constant() != null) {
				value = buildType(constantCtx.product().atom()
					.constant());
			    } else if (constantCtx.product().atom()
				    .parameterMarker() != null) {
				// The marker number indexes the latest parameter values directly; an out-of-range
				// number throws ArrayIndexOutOfBoundsException.
				int parameterMarkerIndex = constantCtx
					.product().atom().parameterMarker().no;

				// Getting the latest parameter value.
				value = this.parameterMarkerContents
					.getLatestValues()[parameterMarkerIndex];
			    } else {
				return new Pair<Boolean, List<ByteBuffer>>(
					false, null);
			    }
			    // The negative offset shifts the accessor's record position into the key buffer,
			    // so the first key column lands at index 0.
			    this.dataAccessors[indexOfColumn].put(
				    value,
				    this.currentByteBuffer.getBuffer(),
				    -this.keyOffset);

			    // Mark this field as filled in the byte buffer:
			    for (int i = this.dataAccessors[indexOfColumn]
				    .getPosition() - this.keyOffset; i < this.dataAccessors[indexOfColumn]
				    .getPosition()
				    - this.keyOffset
				    + this.dataAccessors[indexOfColumn]
					    .getField().getLength(); i++) {
				// Marks the column's bytes from its relative position over its field length.
				// Example: position 10, offset 4, length 3 marks cells 6 to 8.
				this.currentByteBuffer.getMarkerBuffer()[i] = -1;
			    }

			} catch (SQLException ex) {
			    // A failed put is only logged. Its cells may stay unmarked, and that shows up
			    // later as a gap in getFinalBuffer.
			    Logger.getLogger(IndexUtils.class.getName()).log(
				    Level.SEVERE, null, ex);
			}
		    }

		    // We return true and the buffer that we altered with the
		    // current value.
		    return new Pair<Boolean, List<ByteBuffer>>(true,
			    Collections.singletonList(this.currentByteBuffer));
		}
	    }
	}
	return new Pair<Boolean, List<ByteBuffer>>(false, null);
    }

    /**
     * Returns the field of the table definition, iff the table definition is
     * non-null and contains a field with that name.
     * 
     * @param ctx
     *            Context, that may contain a column.
     * @return Field of the table definition, iff the table definition is
     *         non-null and contains a field with that name.
     */
    private Field getField(SQLParserParser.SumContext ctx) {
	String columnName = ctx.product().atom().column().identifier().value;
	int indexOfColumn = tableDefinition.indexOfColumn(columnName);
	// -1 means the table has no such column; the equation is then rejected by the caller.
	if (indexOfColumn != -1) {
	    return this.dataAccessors[indexOfColumn].getField();
	}
	return null;
    }

    /**
     * Check if the given node contains a column.
     * 
     * @param ctx
     *            Node of the parse tree
     * @return True if the given node contains a column.
     */
    private boolean isColumn(SQLParserParser.SumContext ctx) {
	// Null-guarded chain, so incomplete parse nodes yield false instead of an exception.
	return ctx != null && ctx.product() != null
		&& ctx.product().atom() != null
		&& ctx.product().atom().column() != null;
    }

    /**
     * Check if the given node contains a constant value.
     * 
     * @param ctx
     *            Node of the parse tree
     * @return True if the given node contains a constant value.
     */
    private boolean isConstant(SQLParserParser.SumContext ctx) {
	if (ctx != null && ctx.product() != null && ctx.product().atom() != null) {
	    SQLParserParser.AtomContext atom = ctx.product().atom();
	    if (atom.constant() != null) {
		SQLParserParser.ConstantContext constant = atom.constant();
		// Binary, hex and NULL literals are not treated as constants here, so buildType only sees
		// them through direct calls.
		return (constant.StringLiteral() != null)
			|| (constant.number() != null);
	    } else if (atom.parameterMarker() != null) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Builds the constant value of a constants parsed sub-tree.
     * 
     * NULL-support will not be provided for index access due to technical
     * reasons.
     * 
     * @param ctx
     *            Constant value.
     * @return Value of type corresponding to the attributes {@link Field}.
     */
    private Object buildType(SQLParserParser.ConstantContext ctx) {
	if (ctx.NULL() != null) {
	    return null;
	}
	if (ctx.StringLiteral() != null) {
	    String literal = ctx.value;
	    // Unescape doubled ticks:
	    literal = literal.replaceAll("''", "'");

	    try {
		if (TIMESTAMP_PATTERN.matcher(literal).matches()) {
		    return new Timestamp(TIMESTAMP_PARSER.parse(literal)
			    .getTime());
		} else if (DATE_PATTERN.matcher(literal).matches()) {
		    return new Timestamp(DATE_PARSER.parse(literal).getTime());
		} else if (TIME_PATTERN.matcher(literal).matches()) {
		    return new Timestamp(TIME_PARSER.parse(literal).getTime());
		}
	    } catch (ParseException e) {
		Logger.getLogger(EvaluationVisitor.class.getName()).log(
			Level.SEVERE, "Failed to parse timestamp {0}", literal);
	    }
	    // Trailing blanks are stripped, so 'AB  ' and 'AB' produce the same key value.
	    return StringUtils.stripEnd(literal, " ");
	}
	if (ctx.BinaryLiteral() != null) {
	    String binRepresentation = ctx.value;
	    // Parsed in base 2 as a long, so more than 63 significant bits throw
	    // NumberFormatException.
	    return new BigDecimal(Long.parseLong(binRepresentation, 2));
	}
	if (ctx.HexLiteral() != null) {
	    String hexRepresentation = ctx.value;
	    try {
		// Odd-length or non-hex text raises DecoderException, which is rethrown unchecked.
		byte[] ret = Hex.decodeHex(hexRepresentation.toCharArray());
		return new ComparableByteArray(ret);
	    } catch (DecoderException ex) {
		throw new RuntimeException(ex);
	    }
	}
	if (ctx.number() != null) {
	    // The full text is used so the sign and decimals of the number are kept.
	    return new BigDecimal(ctx.getText());
	}
	// Should not happen for constants accepted by the parser.
	throw new RuntimeException("No viable alternative for constant");
    }

}
