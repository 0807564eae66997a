/*
 * Keeps where, joins and orderings as an immutable value: every modifier returns a copy and leaves
 * the receiver as it was. StructuredQuery passes its own modifiers through to these.
 */
package alloy.hibernate.query

import bessemer.cornerstone.domain.Ordering
import bessemer.cornerstone.expression.Expression
import bessemer.cornerstone.expression._Expressions

/**
 * The where clause, joins and orderings of a query. where, join and order add to what is there;
 * withWhere, withJoins and withOrderings replace it.
 */
data class QueryFragment(
    override val where: Expression = _Expressions.NULL,
    override val joins: List<QueryJoin> = listOf(),
    override val orderings: List<Ordering> = listOf()
) : QueryBasis {

    override fun withWhere(expression: Expression): QueryFragment = this.copy(where = expression)

    /**
     * and drops NULL, so on a fresh fragment the first where gives just its expression and a
     * second gives AND(first, second).
     */
    override fun where(expression: Expression): QueryFragment = withWhere(_Expressions.and(listOf(this.where, expression)))

    override fun withJoins(joins: List<QueryJoin>): QueryFragment = this.copy(joins = joins)

    override fun join(join: QueryJoin): QueryFragment = withJoins(this.joins + join)

    override fun join(expression: String, alias: String): QueryFragment = join(QueryJoin(expression, alias))

    /**
     * Returns a builder instead of a fragment, so the caller completes the join, for example with
     * on, before chaining further; the join names the class by its full name.
     */
    override fun join(type: Class<out Any>, alias: String): QueryJoinBuilder<QueryFragment> =
        QueryJoinBuilder(this, QueryJoin(type.name, alias))

    override fun withOrderings(orderings: List<Ordering>): QueryFragment = this.copy(orderings = orderings)

    /**
     * Appends, so orderings given earlier keep precedence in the sort.
     */
    override fun order(orderings: List<Ordering>): QueryFragment = withOrderings(this.orderings + orderings)
}
