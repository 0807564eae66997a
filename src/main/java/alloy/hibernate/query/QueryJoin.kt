/*
 * An immutable description of one join: path, alias, inner or left type, optional extra condition
 * and fetch flag.
 */
package alloy.hibernate.query

import bessemer.cornerstone.expression.Expression

data class QueryJoin(
    val expression: String,
    val alias: String,
    val type: QueryJoinType = QueryJoinType.INNER,
    val qualifier: Expression? = null,
    val fetch: Boolean = false
) {

    /**
     * Returns a changed copy, and passing null removes the condition.
     */
    fun withQualifier(qualifier: Expression?): QueryJoin {
        return this.copy(qualifier = qualifier)
    }

    fun withFetch(fetch: Boolean): QueryJoin {
        return this.copy(fetch = fetch)
    }
}
