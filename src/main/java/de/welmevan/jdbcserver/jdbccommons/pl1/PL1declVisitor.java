package de.welmevan.jdbcserver.jdbccommons.pl1;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link PL1declParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface PL1declVisitor<T> extends ParseTreeVisitor<T> {

  /**
   * Visit a parse tree produced by {@link PL1declParser#argList}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitArgList(@NotNull PL1declParser.ArgListContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#atomicExpr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitAtomicExpr(@NotNull PL1declParser.AtomicExprContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#litNumAttr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitLitNumAttr(@NotNull PL1declParser.LitNumAttrContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#constant}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitConstant(@NotNull PL1declParser.ConstantContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#precision}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitPrecision(@NotNull PL1declParser.PrecisionContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#referSpec}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitReferSpec(@NotNull PL1declParser.ReferSpecContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#sterling}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitSterling(@NotNull PL1declParser.SterlingContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#numericAttr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitNumericAttr(@NotNull PL1declParser.NumericAttrContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#structDefn}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitStructDefn(@NotNull PL1declParser.StructDefnContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#declStmtList}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitDeclStmtList(@NotNull PL1declParser.DeclStmtListContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#reference}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitReference(@NotNull PL1declParser.ReferenceContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#number}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitNumber(@NotNull PL1declParser.NumberContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#declItem}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitDeclItem(@NotNull PL1declParser.DeclItemContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#multOp}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitMultOp(@NotNull PL1declParser.MultOpContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#defAttr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitDefAttr(@NotNull PL1declParser.DefAttrContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#stringAttr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitStringAttr(@NotNull PL1declParser.StringAttrContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#scopeAttr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitScopeAttr(@NotNull PL1declParser.ScopeAttrContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#ordValueList}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitOrdValueList(@NotNull PL1declParser.OrdValueListContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#likeAttr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitLikeAttr(@NotNull PL1declParser.LikeAttrContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#dataAttr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitDataAttr(@NotNull PL1declParser.DataAttrContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#dimAttr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitDimAttr(@NotNull PL1declParser.DimAttrContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#initConst}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitInitConst(@NotNull PL1declParser.InitConstContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#powerOp}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitPowerOp(@NotNull PL1declParser.PowerOpContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#basicRef}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitBasicRef(@NotNull PL1declParser.BasicRefContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#multExpr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitMultExpr(@NotNull PL1declParser.MultExprContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#attrList}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitAttrList(@NotNull PL1declParser.AttrListContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#numExpr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitNumExpr(@NotNull PL1declParser.NumExprContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#aliasDefn}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitAliasDefn(@NotNull PL1declParser.AliasDefnContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#basedAttr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitBasedAttr(@NotNull PL1declParser.BasedAttrContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#storageAttr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitStorageAttr(@NotNull PL1declParser.StorageAttrContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#boundSpec}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitBoundSpec(@NotNull PL1declParser.BoundSpecContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#initIteration}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitInitIteration(@NotNull PL1declParser.InitIterationContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#areaAttr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitAreaAttr(@NotNull PL1declParser.AreaAttrContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#declList}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitDeclList(@NotNull PL1declParser.DeclListContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#offsetAttr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitOffsetAttr(@NotNull PL1declParser.OffsetAttrContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#initItem}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitInitItem(@NotNull PL1declParser.InitItemContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#labelAttr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitLabelAttr(@NotNull PL1declParser.LabelAttrContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#fcnExpr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitFcnExpr(@NotNull PL1declParser.FcnExprContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#imgNumber}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitImgNumber(@NotNull PL1declParser.ImgNumberContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#powerExpr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitPowerExpr(@NotNull PL1declParser.PowerExprContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#string}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitString(@NotNull PL1declParser.StringContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#upperBound}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitUpperBound(@NotNull PL1declParser.UpperBoundContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#declStmt}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitDeclStmt(@NotNull PL1declParser.DeclStmtContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#initItemList}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitInitItemList(@NotNull PL1declParser.InitItemListContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#nonDataAttr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitNonDataAttr(@NotNull PL1declParser.NonDataAttrContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#initAttr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitInitAttr(@NotNull PL1declParser.InitAttrContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#pictAttr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitPictAttr(@NotNull PL1declParser.PictAttrContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#expr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitExpr(@NotNull PL1declParser.ExprContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#ordinalDefn}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitOrdinalDefn(@NotNull PL1declParser.OrdinalDefnContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#litDataAttr}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitLitDataAttr(@NotNull PL1declParser.LitDataAttrContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#addOp}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitAddOp(@NotNull PL1declParser.AddOpContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#lengthSpec}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitLengthSpec(@NotNull PL1declParser.LengthSpecContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#fixedConst}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitFixedConst(@NotNull PL1declParser.FixedConstContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#replString}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitReplString(@NotNull PL1declParser.ReplStringContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#initCall}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitInitCall(@NotNull PL1declParser.InitCallContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#lowerBound}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitLowerBound(@NotNull PL1declParser.LowerBoundContext ctx);

  /**
   * Visit a parse tree produced by {@link PL1declParser#defnStmt}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitDefnStmt(@NotNull PL1declParser.DefnStmtContext ctx);
}
