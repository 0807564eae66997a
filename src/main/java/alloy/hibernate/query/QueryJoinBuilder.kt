/*
 * Pairs a query with a pending join and finishes it by adding that join to the query, either with
 * an ON condition or as is.
 */
package alloy.hibernate.query

import bessemer.cornerstone.expression.Expression

data class QueryJoinBuilder<out T : QueryBasis>(
    val query: T,
    val join: QueryJoin
) {

    fun on(joinExpression: Expression): T {
        return this.query.join(this.join.copy(qualifier = joinExpression)) as T
    }

    fun simple(): T {
        return this.query.join(this.join) as T
    }
}
