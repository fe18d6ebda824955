/*
 * Declares the visitor contract for parse trees built by SQLParserParser: one method per parser
 * rule context, each returning a caller-chosen result type T. It extends the ANTLR
 * ParseTreeVisitor, so a tree node's accept call dispatches to the matching method here, and an
 * implementation walks the tree by calling visit or visitChildren on child contexts. No state is
 * declared, so any state belongs to the implementing class. Adding or removing a rule context
 * changes every implementing class, because each method here is abstract.
 */
package de.welmevan.jdbcserver.jdbccommons.sql.parser;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * The same T is returned for every rule, so an implementation that produces several kinds of
 * result must choose a common supertype for them.
 */
public interface SQLParserVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Each ctx carries the ANTLR NotNull marker, so implementations may treat the argument itself
	 * as present, but its child accessors can still return null for optional parts, as
	 * StatementInformation checks for selectStatement and fetchClause.
	 */
	T visitFileName(@NotNull SQLParserParser.FileNameContext ctx);

	T visitSimpleCaseStatement(@NotNull SQLParserParser.SimpleCaseStatementContext ctx);

	T visitWhereClause(@NotNull SQLParserParser.WhereClauseContext ctx);

	T visitConstant(@NotNull SQLParserParser.ConstantContext ctx);

	T visitRevokeTable(@NotNull SQLParserParser.RevokeTableContext ctx);

	T visitDropTablespace(@NotNull SQLParserParser.DropTablespaceContext ctx);

	T visitCsvQuoteMode(@NotNull SQLParserParser.CsvQuoteModeContext ctx);

	T visitBoolvaluesOption(@NotNull SQLParserParser.BoolvaluesOptionContext ctx);

	T visitOperator(@NotNull SQLParserParser.OperatorContext ctx);

	T visitAlterTablespace(@NotNull SQLParserParser.AlterTablespaceContext ctx);

	T visitNumber(@NotNull SQLParserParser.NumberContext ctx);

	T visitDfsortClause(@NotNull SQLParserParser.DfsortClauseContext ctx);

	T visitCsvOptions(@NotNull SQLParserParser.CsvOptionsContext ctx);

	T visitGrantTable(@NotNull SQLParserParser.GrantTableContext ctx);

	T visitGroupByClause(@NotNull SQLParserParser.GroupByClauseContext ctx);

	T visitParameterMarker(@NotNull SQLParserParser.ParameterMarkerContext ctx);

	T visitUserSpecs(@NotNull SQLParserParser.UserSpecsContext ctx);

	/**
	 * A select statement context exposes optional clause children such as fetchClause and
	 * whereClause; StatementInformation reads these straight from the context rather than through
	 * this visitor.
	 */
	T visitSelectStatement(@NotNull SQLParserParser.SelectStatementContext ctx);

	T visitOrderByClause(@NotNull SQLParserParser.OrderByClauseContext ctx);

	/**
	 * Simple, complex and plain case statement contexts each have their own method, so a visitor
	 * must handle all three, and visiting one reaches the others only if the implementation
	 * descends into children itself.
	 */
	T visitComplexCaseStatement(@NotNull SQLParserParser.ComplexCaseStatementContext ctx);

	T visitIdentifier(@NotNull SQLParserParser.IdentifierContext ctx);

	T visitCacheSize(@NotNull SQLParserParser.CacheSizeContext ctx);

	T visitGrantStatement(@NotNull SQLParserParser.GrantStatementContext ctx);

	T visitColumnFunction(@NotNull SQLParserParser.ColumnFunctionContext ctx);

	T visitCreateTablespace(@NotNull SQLParserParser.CreateTablespaceContext ctx);

	T visitCreateStatement(@NotNull SQLParserParser.CreateStatementContext ctx);

	T visitReplacingClause(@NotNull SQLParserParser.ReplacingClauseContext ctx);

	T visitInsertStatement(@NotNull SQLParserParser.InsertStatementContext ctx);

	T visitUpdateStatement(@NotNull SQLParserParser.UpdateStatementContext ctx);

	T visitUsesPath(@NotNull SQLParserParser.UsesPathContext ctx);

	T visitName(@NotNull SQLParserParser.NameContext ctx);

	T visitTypeSpec(@NotNull SQLParserParser.TypeSpecContext ctx);

	T visitUserSpec(@NotNull SQLParserParser.UserSpecContext ctx);

	T visitAlterTable(@NotNull SQLParserParser.AlterTableContext ctx);

	T visitSchema(@NotNull SQLParserParser.SchemaContext ctx);

	T visitElseClause(@NotNull SQLParserParser.ElseClauseContext ctx);

	T visitCreateTable(@NotNull SQLParserParser.CreateTableContext ctx);

	T visitTablespaceDescriptionClause(@NotNull SQLParserParser.TablespaceDescriptionClauseContext ctx);

	T visitBool(@NotNull SQLParserParser.BoolContext ctx);

	T visitCaseStatement(@NotNull SQLParserParser.CaseStatementContext ctx);

	T visitOrderBySpec(@NotNull SQLParserParser.OrderBySpecContext ctx);

	T visitSum(@NotNull SQLParserParser.SumContext ctx);

	T visitGrantUser(@NotNull SQLParserParser.GrantUserContext ctx);

	T visitColRef(@NotNull SQLParserParser.ColRefContext ctx);

	T visitRevokeUser(@NotNull SQLParserParser.RevokeUserContext ctx);

	T visitDeleteStatement(@NotNull SQLParserParser.DeleteStatementContext ctx);

	T visitConjunction(@NotNull SQLParserParser.ConjunctionContext ctx);

	T visitDecptOption(@NotNull SQLParserParser.DecptOptionContext ctx);

	T visitStatement(@NotNull SQLParserParser.StatementContext ctx);

	T visitColdelOption(@NotNull SQLParserParser.ColdelOptionContext ctx);

	T visitColumnDef(@NotNull SQLParserParser.ColumnDefContext ctx);

	T visitDropTable(@NotNull SQLParserParser.DropTableContext ctx);

	T visitChardelOption(@NotNull SQLParserParser.ChardelOptionContext ctx);

	T visitProduct(@NotNull SQLParserParser.ProductContext ctx);

	T visitHeaderOption(@NotNull SQLParserParser.HeaderOptionContext ctx);

	T visitFromClause(@NotNull SQLParserParser.FromClauseContext ctx);

	T visitUserPermission(@NotNull SQLParserParser.UserPermissionContext ctx);

	T visitFetchClause(@NotNull SQLParserParser.FetchClauseContext ctx);

	/**
	 * StatementInformation.getWhereCondition hands out a disjunction context as the root of a
	 * WHERE condition, so a visitor that evaluates conditions starts here.
	 */
	T visitDisjunction(@NotNull SQLParserParser.DisjunctionContext ctx);

	T visitEquation(@NotNull SQLParserParser.EquationContext ctx);

	T visitColumn(@NotNull SQLParserParser.ColumnContext ctx);

	T visitLabel(@NotNull SQLParserParser.LabelContext ctx);

	T visitWhenCondition(@NotNull SQLParserParser.WhenConditionContext ctx);

	T visitEncodingSpec(@NotNull SQLParserParser.EncodingSpecContext ctx);

	T visitUpdateSpec(@NotNull SQLParserParser.UpdateSpecContext ctx);

	T visitTablePermission(@NotNull SQLParserParser.TablePermissionContext ctx);

	T visitAtom(@NotNull SQLParserParser.AtomContext ctx);

	T visitDropStatement(@NotNull SQLParserParser.DropStatementContext ctx);
}
