/*
 * Contract for the shared parts of a query: the filter expression, the joins and the orderings.
 * Each is readable as a property and changed through methods returning a QueryBasis, except the
 * class-based join, which returns a QueryJoinBuilder.
 */
package alloy.hibernate.query

import bessemer.cornerstone.domain.Ordering
import bessemer.cornerstone.expression.Expression

interface QueryBasis {

    val where: Expression

    val joins: List<QueryJoin>

    val orderings: List<Ordering>

    fun withWhere(expression: Expression): QueryBasis

    fun where(expression: Expression): QueryBasis

    fun withJoins(joins: List<QueryJoin>): QueryBasis

    fun join(join: QueryJoin): QueryBasis

    fun join(expression: String, alias: String): QueryBasis

    fun join(type: Class<out Any>, alias: String): QueryJoinBuilder<QueryBasis>

    fun withOrderings(orderings: List<Ordering>): QueryBasis

    fun order(orderings: List<Ordering>): QueryBasis
}
