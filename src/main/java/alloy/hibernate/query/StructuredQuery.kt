/*
 * Holds a whole query as an immutable value: a select, a QueryFragment for where, joins and
 * orderings, a row range and an optional cache region. The where, join and order modifiers pass
 * through to the fragment and wrap the result in a copy, which keeps select, bounds and cache
 * region unchanged. withSelect changes the result type and keeps all the rest.
 */
package alloy.hibernate.query

import bessemer.cornerstone.domain.Ordering
import bessemer.cornerstone.expression.Expression

import com.google.common.collect.BoundType
import com.google.common.collect.Range

import io.github.oshai.kotlinlogging.KotlinLogging

import java.util.Optional

/**
 * A select over a fragment, limited to the rows in bounds (from row 0 with no upper bound by
 * default) and cached in cacheRegion when one is present. Every modifier returns a changed copy.
 */
data class StructuredQuery<out T>(
    val select: QuerySelect<T>,
    val fragment: QueryFragment = QueryFragment(),
    val bounds: Range<Int> = Range.atLeast(0),
    val cacheRegion: Optional<String> = Optional.empty()
) : QueryBasis {

    override val where: Expression get() = fragment.where

    override val joins: List<QueryJoin> get() = fragment.joins

    override val orderings: List<Ordering> get() = fragment.orderings

    private fun withFragment(fragment: QueryFragment): StructuredQuery<T> = this.copy(fragment = fragment)

    override fun withWhere(expression: Expression): StructuredQuery<T> = withFragment(fragment.withWhere(expression))

    override fun where(expression: Expression): StructuredQuery<T> = withFragment(fragment.where(expression))

    override fun withJoins(joins: List<QueryJoin>): StructuredQuery<T> = withFragment(fragment.withJoins(joins))

    override fun join(join: QueryJoin): StructuredQuery<T> = withFragment(fragment.join(join))

    override fun join(expression: String, alias: String): StructuredQuery<T> = withFragment(fragment.join(expression, alias))

    override fun join(type: Class<out Any>, alias: String): QueryJoinBuilder<StructuredQuery<T>> =
        QueryJoinBuilder(this, QueryJoin(type.name, alias))

    override fun withOrderings(orderings: List<Ordering>): StructuredQuery<T> = withFragment(fragment.withOrderings(orderings))

    override fun order(orderings: List<Ordering>): StructuredQuery<T> = withFragment(fragment.order(orderings))

    /**
     * Uses the constructor because copy cannot change the type parameter from T to R.
     */
    fun <R> withSelect(select: QuerySelect<R>): StructuredQuery<R> = StructuredQuery(select, fragment, bounds, cacheRegion)

    fun bounds(bounds: Range<Int>): StructuredQuery<T> = this.copy(bounds = bounds)

    /**
     * At most limit rows, from the current first row.
     */
    fun limit(limit: Int): StructuredQuery<T> {
        // The first row the current bounds include: 0 with no lower bound, one past the endpoint
        // when it is open. Example: greaterThan(5) gives 6, so limit(3) yields closedOpen(6, 9).
        val first = when {
            !bounds.hasLowerBound() -> 0
            bounds.lowerBoundType() == BoundType.OPEN -> bounds.lowerEndpoint() + 1
            else -> bounds.lowerEndpoint()
        }
        // The old upper bound is dropped, so limit can widen a range as well as narrow it.
        return bounds(Range.closedOpen(first, first + limit))
    }

    companion object {
        val logger = KotlinLogging.logger {}
    }
}
