/*
 * Translates parsed SQL conditions into sort condition text. Each visit returns a pair: a flag
 * that is true only when the node is fully expressible, and the text built so far. Column names
 * are resolved to one-based byte positions, lengths and type codes through the table definition
 * and accessors. Parameter markers are resolved from the latest parameter values, and equations
 * come out as "column,op,constant". AND and OR are joined as "(a),AND,(b)" and "(a),OR,(b)".
 * setIsVariableInput must be called before visiting for the shift to appear in column positions.
 */
package de.welmevan.jdbcserver.sort;

import de.welmevan.jdbcserver.accessor.DataAccessor;
import de.welmevan.jdbcserver.command.sql.ParameterValueData;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;
import de.welmevan.jdbcserver.jdbccomm.struct.TableDefinition;
import de.welmevan.jdbcserver.jdbccomm.util.Pair;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserBaseVisitor;
import de.welmevan.jdbcserver.jdbccommons.sql.parser.SQLParserParser;
import de.welmevan.jdbcserver.jdbccommons.struct.MainframeDataTypes;

import java.math.BigDecimal;
import java.nio.charset.Charset;

import org.antlr.v4.runtime.tree.RuleNode;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

public class SortStatementVisitor extends SQLParserBaseVisitor<Pair<Boolean, String>> {
	private final Charset charset;
	private final TableDefinition tableDefinition;
	private final DataAccessor[] accessors;
	private final ParameterValueData pvd;
	//When set, all column positions are shifted by four bytes.
	private boolean isVariableInput = false;

	public SortStatementVisitor(TableDefinition tableDefinition, DataAccessor[] accessors, Charset charset, ParameterValueData pvd) {
		this.tableDefinition = tableDefinition;
		this.accessors = accessors;
		this.charset = charset;
		this.pvd = pvd;
	}

	public void setIsVariableInput(boolean isVariableInput) {
		this.isVariableInput = isVariableInput;
	}
	
	@Override
	public Pair<Boolean, String> visitColumn(SQLParserParser.ColumnContext ctx) {
		// An accessor at position 9 for an 8 byte STRING field yields "10,8,CH", or "14,8,CH" with
		// variable input.
		String columnName = ctx.identifier().value;
		int indexOfColumn = tableDefinition.indexOfColumn(columnName);
		// An unknown column aborts the whole translation with an unchecked exception instead of
		// returning a false flag.
		if (indexOfColumn == -1) {
			throw new RuntimeException(String.format("The column %s is not contained in table %s.%s", columnName, tableDefinition.getSchema(), tableDefinition.getName()));
		}
		int position = accessors[indexOfColumn].getPosition();
		Field field = accessors[indexOfColumn].getField();
		return new Pair<Boolean, String>(true, String.format("%d,%d,%s", position + 1 + (isVariableInput?4:0) , field.getLength(), SortUtils.getSortTypeSpec(field.getType())));
	}

	@Override
	public Pair<Boolean, String> visitChildren(RuleNode rn) {
		Pair<Boolean, String> rc = super.visitChildren(rn);
		return rc == null ? new Pair<Boolean, String>(false, null) : rc;
	}

	@Override
	public Pair<Boolean, String> visitParameterMarker(SQLParserParser.ParameterMarkerContext ctx) {
		// The marker number indexes the latest values; a null value gives a false flag, which
		// leaves that equation to SQL.
		if (pvd != null) {
			int parameterMarkerIndex = ctx.no;
			Object data = pvd.getLatestValues()[parameterMarkerIndex];
			return new Pair<Boolean, String>(data != null, data != null ? data.toString() : null);
		} else {
			throw new RuntimeException("No parameter values provided");
		}
	}

	@Override
	public Pair<Boolean, String> visitConstant(SQLParserParser.ConstantContext ctx) {
		if (ctx.StringLiteral() != null) {
			// Only the outer quotes are stripped; a doubled quote inside the literal collapses to
			// one.
			return new Pair<Boolean, String>(true, ctx.value.replace("''", "'"));
		} else if (ctx.number() != null) {
			// The number text is kept as written, for example "-1.5" or "12".
			return new Pair<Boolean, String>(true, ctx.number().getText());
		}	
		return new Pair<Boolean, String>(false, null);
	}

	@Override
	public Pair<Boolean, String> visitOperator(SQLParserParser.OperatorContext ctx) {
		// Any operator not listed here, such as LIKE-style tokens, yields a false flag.
		if (null != ctx.OP_EQUALS()) {
			return new Pair<>(true, "EQ");
		} else if (null != ctx.OP_NOT_EQUALS1() || null != ctx.OP_NOT_EQUALS2()) {
			return new Pair<>(true, "NE");
		} else if (null != ctx.OP_LESS()) {
			return new Pair<>(true, "LT");
		} else if (null != ctx.OP_LESS_THAN_OR_EQUALS()) {
			return new Pair<>(true, "LE");
		} else if (null != ctx.OP_GREATER()) {
			return new Pair<>(true, "GT");
		} else if (null != ctx.OP_GREATER_THAN_OR_EQUALS()) {
			return new Pair<>(true, "GE");
		}
		return new Pair<>(false, null);
	}

	@Override
	public Pair<Boolean, String> visitBool(SQLParserParser.BoolContext ctx) {
		// A parenthesised disjunction keeps its flag, so a partly expressible group still passes
		// its partial text, wrapped in parentheses, with the flag false.
		if (ctx.equation() != null) {
			return visitEquation(ctx.equation());
		} else if (ctx.disjunction() != null) {
			Pair<Boolean, String> pair = visitDisjunction(ctx.disjunction());
			if (pair.second() != null) {
				return new Pair<Boolean, String>(pair.first(), "(" + pair.second() + ")");
			}
		}
		return new Pair<Boolean, String>(false, null);
	}

	/**
	 * Callers check isColumn first, because this walks straight to the column identifier; an
	 * unknown name gives null.
	 */
	private Field getField(SQLParserParser.SumContext ctx) {
		String columnName = ctx.product().atom().column().identifier().value;
		int indexOfColumn = tableDefinition.indexOfColumn(columnName);
		if (indexOfColumn != -1) {
			return accessors[indexOfColumn].getField();
		}
		return null;
	}

	private boolean isColumn(SQLParserParser.SumContext ctx) {
		if (ctx != null && ctx.product() != null && ctx.product().atom() != null && ctx.product().atom().column() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Parameter markers count as constants here, even though their value may turn out null when
	 * visited.
	 */
	private boolean isConstant(SQLParserParser.SumContext ctx) {
		if (ctx != null && ctx.product() != null && ctx.product().atom() != null) {
			SQLParserParser.AtomContext atom = ctx.product().atom();
			if (atom.constant() != null) {
				SQLParserParser.ConstantContext x = atom.constant();
				if (x.StringLiteral() != null || x.number() != null) {
					return true;
				}
			} else if (atom.parameterMarker() != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses BigDecimal parsing, so "12", "-1.5" and "1E3" pass, while null and quoted text fail.
	 */
	private static boolean isDecimalConstant(String value) {
		if (value == null) {
			return false;
		}
		try {
			new BigDecimal(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	//Operator to use when column and constant swap sides
	private static String mirrorOperator(String op) {
		// EQ and NE read the same from either side, so they fall through unchanged.
		switch (op) {
			case "LT":
				return "GT";
			case "GT":
				return "LT";
			case "LE":
				return "GE";
			case "GE":
				return "LE";
			default:
				return op;
		}
	}

	@Override
	public Pair<Boolean, String>visitSum(SQLParserParser.SumContext ctx) {
		// Any arithmetic, such as a sum or a product of several terms, cannot be expressed and
		// yields a false flag.
		if(ctx.sum() != null) {
			return new Pair<Boolean, String>(false, null);
		} else {
			return visitProduct(ctx.product());
		}
	}

	@Override
	public Pair<Boolean, String>visitProduct(SQLParserParser.ProductContext ctx) {
		if (ctx.product() != null) {
			return new Pair<>(false, null);
		} else {
			return visitAtom(ctx.atom());
		}
	}

	@Override
	public Pair<Boolean, String> visitEquation(SQLParserParser.EquationContext ctx) {
		// An equation needs exactly one column side and one constant side; "A = B" finds no
		// constant and "1 = 2" finds no column, so both return false.
		if (ctx.operator() != null) {
			SQLParserParser.SumContext columnCtx = null;
			SQLParserParser.SumContext constantCtx = null;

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
				return new Pair<>(false, null);
			} else {
				Pair<Boolean, String> columnValue = visitSum(columnCtx);
				Pair<Boolean, String> constantValue = visitSum(constantCtx);
				Pair<Boolean, String> op = visitOperator(ctx.operator());
				// All three parts must be expressible; a parameter whose value is null fails here.
				if (columnValue.first() && constantValue.first() && op.first()) {
					//The column is always written first, so a column on the right side needs the mirrored operator
					if (columnCtx != ctx.sum(0)) {
						op.second(mirrorOperator(op.second()));
					}
					Field f = getField(columnCtx); 
					boolean isHexEncoded = false;
					if (f != null) {
						// valueOf throws IllegalArgumentException if the field type name is not a
						// MainframeDataTypes constant.
						MainframeDataTypes type = MainframeDataTypes.valueOf(f.getType());
						// Because && binds tighter than ||, the implied-point condition applies
						// only to EXTERNAL_DECIMAL; packed fields are always scaled.
						if ((type == MainframeDataTypes.PACKED_DECIMAL || type == MainframeDataTypes.UNSIGNED_PACKED_DECIMAL
								|| type == MainframeDataTypes.EXTERNAL_DECIMAL && f.isImpliedDecimalPoint()) && isDecimalConstant(constantValue.second())) {
							// Packed and implied-point zoned fields hold the unscaled digits, so 12 in a field of scale 2 becomes 1200.
							constantValue.second(new BigDecimal(constantValue.second()).movePointRight(f.getScale()).toPlainString());
						}
						if (type == MainframeDataTypes.STRING) {
							// Strings are padded with blanks to the field length and written as
							// hex in the target charset, so "AB" in a 4 byte field compares as "AB
							// "; a longer constant would be cut to the field, so it stays in the SQL
							// remainder.
							if (constantValue.second().getBytes(charset).length > f.getLength()) {
								return new Pair<>(false, null);
							}
							constantValue.second(StringUtils.rightPad(constantValue.second(), f.getLength(), " "));
							constantValue.second(String.format("X'%s'", Hex.encodeHexString(constantValue.second().getBytes(charset)).toUpperCase()));
							isHexEncoded = true;
						} else if (type == MainframeDataTypes.EXTERNAL_DECIMAL || type == MainframeDataTypes.EXTERNAL_FLOAT) {
							// Zoned numbers are padded with leading zeros, so 42 in a 5 byte field
							// becomes 00042 before hex encoding; a sign or point left in the constant
							// has no such form, nor has an external float's mantissa and exponent, and
							// a longer constant would be cut to the field, so those stay in the SQL
							// remainder.
							if (type == MainframeDataTypes.EXTERNAL_FLOAT || !StringUtils.isNumeric(constantValue.second())
									|| constantValue.second().length() > f.getLength()) {
								return new Pair<>(false, null);
							}
							// A constant scaled above, such as 4.2 at scale 1, has already become
							// 42 and passes the numeric check.
							constantValue.second(StringUtils.leftPad(constantValue.second(), f.getLength(), "0"));
							constantValue.second(String.format("X'%s'", Hex.encodeHexString(constantValue.second().getBytes(charset)).toUpperCase()));
							isHexEncoded = true;
						}
					}
					// Columns that are not hex encoded, such as binary or packed ones, need a
					// numeric constant, so a quoted string compared with such a column stays in
					// SQL.
					if (!isHexEncoded && !isDecimalConstant(constantValue.second())) {
						return new Pair<>(false, null);
					}
					// A 4 byte packed field of scale 2 at position 9, compared with "PRICE > 12",
					// gives "10,4,PD,GT,1200".
					return new Pair<>(true, String.format("%s,%s,%s", columnValue.second(), op.second(), constantValue.second()));
				} else {
					return new Pair<>(false, null);
				}
			}
		} else {
			return new Pair<>(false, null);
		}
	}

	@Override
	public Pair<Boolean, String> visitDisjunction(SQLParserParser.DisjunctionContext ctx) {
		// OR is all or nothing, because filtering on only one side of an OR would drop rows that
		// the other side admits.
		Pair<Boolean, String> conjunction = visitConjunction(ctx.conjunction());
		if (null != ctx.disjunction()) {
			Pair<Boolean, String> disjunction = visitDisjunction(ctx.disjunction());
			if (conjunction.first() && disjunction.first()) {
				return new Pair<>(true, String.format("(%s),OR,(%s)", conjunction.second(), disjunction.second()));
			} else {
				return new Pair<>(false, null);
			}
		}
		return conjunction;
	}

	@Override
	public Pair<Boolean, String> visitConjunction(SQLParserParser.ConjunctionContext ctx) {
		Pair<Boolean, String> bool = visitBool(ctx.bool());
		if(ctx.conjunction() != null) {
			Pair<Boolean, String> conjunction = visitConjunction(ctx.conjunction());
			// For AND, a partly expressible conjunction keeps the text of the expressible side
			// (with an expressible bool, also the partial text of the rest) with the flag false.
			if (bool.first() && conjunction.second() != null) {
				// For "A=1 AND B+1=2 AND C=3", the inner part gives (false, C's text), so this
				// returns (false, "(A),AND,(C)") in rendered form.
				return new Pair<>(conjunction.first(), String.format("(%s),AND,(%s)", bool.second(), conjunction.second()));
			} else if (conjunction.first()) {
				return new Pair<>(false, conjunction.second());
			} else {
				return new Pair<>(false, bool.second());
			}
		}
		return bool;
	}
}
