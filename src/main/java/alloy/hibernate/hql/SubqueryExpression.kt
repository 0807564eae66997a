/*
 * Lets a whole query stand inside an expression. It renders the query with the enclosing context,
 * so parameter names continue the outer numbering.
 */
package alloy.hibernate.hql

import alloy.hibernate.query.StructuredQuery

import bessemer.cornerstone.expression.CustomExpression

data class SubqueryExpression(val query: StructuredQuery<Any>) : CustomExpression<HqlExpressionContext> {
    override fun resolve(context: HqlExpressionContext): String {
        return HqlUtils.resolveQuery(query, context)
    }
}
