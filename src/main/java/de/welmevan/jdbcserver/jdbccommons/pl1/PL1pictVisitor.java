package de.welmevan.jdbcserver.jdbccommons.pl1;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link PL1pictParser}.
 *
 * @param <T>
 *            The return type of the visit operation. Use {@link Void} for
 *            operations with no return type.
 */
public interface PL1pictVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by
	 * {@link PL1pictParser#numSeq}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitNumSeq(@NotNull PL1pictParser.NumSeqContext ctx);
	/**
	 * Visit a parse tree produced by
	 * {@link PL1pictParser#insertChar}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitInsertChar(@NotNull PL1pictParser.InsertCharContext ctx);
	/**
	 * Visit a parse tree produced by
	 * {@link PL1pictParser#floatPict}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitFloatPict(@NotNull PL1pictParser.FloatPictContext ctx);
	/**
	 * Visit a parse tree produced by
	 * {@link PL1pictParser#decimalSpec}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitDecimalSpec(@NotNull PL1pictParser.DecimalSpecContext ctx);
	/**
	 * Visit a parse tree produced by
	 * {@link PL1pictParser#charSeq}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitCharSeq(@NotNull PL1pictParser.CharSeqContext ctx);
	/**
	 * Visit a parse tree produced by
	 * {@link PL1pictParser#currencySpec}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitCurrencySpec(@NotNull PL1pictParser.CurrencySpecContext ctx);
	/**
	 * Visit a parse tree produced by
	 * {@link PL1pictParser#nineSeq}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitNineSeq(@NotNull PL1pictParser.NineSeqContext ctx);
	/**
	 * Visit a parse tree produced by
	 * {@link PL1pictParser#numPict}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitNumPict(@NotNull PL1pictParser.NumPictContext ctx);
	/**
	 * Visit a parse tree produced by
	 * {@link PL1pictParser#repeatSpec}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitRepeatSpec(@NotNull PL1pictParser.RepeatSpecContext ctx);
	/**
	 * Visit a parse tree produced by
	 * {@link PL1pictParser#pictSpec}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitPictSpec(@NotNull PL1pictParser.PictSpecContext ctx);
	/**
	 * Visit a parse tree produced by
	 * {@link PL1pictParser#charPict}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitCharPict(@NotNull PL1pictParser.CharPictContext ctx);
}
