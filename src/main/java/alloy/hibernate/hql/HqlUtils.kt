/*
 * Renders a StructuredQuery as an HQL select statement. It writes the select clause, then the join
 * chain, then a where clause built from join qualifiers and the query's filter, then the ordering.
 * The overload that takes a resolver creates fresh state and returns the text plus its parameters.
 * The context overload writes into an existing context, which lets SubqueryExpression nest a query
 * whose parameters continue the outer numbering.
 */
package alloy.hibernate.hql

import alloy.hibernate.query.QueryJoinType
import alloy.hibernate.query.StructuredQuery

import bessemer.cornerstone.collection._Lists
import bessemer.cornerstone.collection._Maps
import bessemer.cornerstone.collection._Sets
import bessemer.cornerstone.domain.OrderEnum
import bessemer.cornerstone.expression.Expression
import bessemer.cornerstone.expression.ExpressionField
import bessemer.cornerstone.expression._Expressions

object HqlUtils {
    /**
     * Java callers get static methods both with and without the resolver argument.
     */
    @JvmStatic
    @JvmOverloads
    fun resolveQuery(query: StructuredQuery<*>, resolver: HqlExpressionResolver = HqlExpressionResolver()): HqlExpressionResult {
        val context = HqlExpressionContext(resolver = resolver)
        val queryString = resolveQuery(query, context)
        return HqlExpressionResult(queryString, _Maps.copy(context.state.parameters))
    }

    @JvmStatic
    fun resolveQuery(query: StructuredQuery<*>, context: HqlExpressionContext): String {
        val queryString = StringBuilder()
        queryString.append("select ")
        if (query.select.distinct) {
            queryString.append("distinct ")
        }
        queryString.append(query.select.expression).append(" from ")
        // The first join is the from-clause root and gets no join keyword. Later joins get "join"
        // or "left join", followed by "fetch" when they fetch.
        var addJoin = false
        for (join in query.fragment.joins) {
            if (addJoin) {
                when (join.type) {
                    QueryJoinType.INNER -> queryString.append("join ")
                    QueryJoinType.LEFT -> queryString.append("left join ")
                }
                if (join.fetch) {
                    queryString.append("fetch ")
                }
            } else {
                addJoin = true
            }
            // Every join ends with a space so the next join or the where keyword follows directly.
            // For example, joins Foo/f and a fetching LEFT join f.bars/b give "Foo as f left join
            // fetch f.bars as b ".
            queryString.append(join.expression).append(" as ").append(join.alias).append(" ")
        }
        // Non-null join qualifiers become conditions that are ANDed with the query's where
        // expression. All of them are rendered through the shared context, so their values go into
        // the same parameter map.
        val implicitJoinQualifiers = query.fragment.joins.stream()
                .filter { it.qualifier != null }
                .map { it.qualifier!! }
                .collect(_Sets.collect())
        val compiledWhereExpression: Expression = _Expressions.and(_Lists.append(implicitJoinQualifiers, query.fragment.where))
        // When the combined expression compares equal to _Expressions.NULL, the where clause is
        // left out.
        if (compiledWhereExpression != _Expressions.NULL) {
            queryString.append("where ")
            queryString.append(HqlExpressions.resolveExpression(compiledWhereExpression, context))
        }
        val orderings = query.orderings
        if (!orderings.isEmpty()) {
            // The leading space separates the ordering from the rendered where expression, which
            // has no trailing space.
            queryString.append(" order by ")
            for (ordering in query.orderings) {
                // Each ordering expression must be an ExpressionField, or the cast throws. Its
                // field is written as is, without the fieldResolver.
                queryString.append((ordering.expression as ExpressionField).field)
                queryString.append(" ").append(if (ordering.order == OrderEnum.ASCENDING) "asc" else "desc")
                // A comma goes after every ordering that does not equal the list's last one.
                if (_Lists.last(query.orderings) != ordering) {
                    queryString.append(", ")
                }
            }
        }
        return queryString.toString()
    }
}
