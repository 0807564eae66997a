/*
 * Narrows a structured query to one page of results. An offset page request intersects the query's
 * existing row bounds with the requested window. A key-set request instead turns the query into a
 * limited query ordered by the key field that starts just past the last key seen. Any other page
 * request type is rejected with IllegalArgumentException.
 */
package alloy.hibernate.query

import bessemer.cornerstone.collection._Lists
import bessemer.cornerstone.data.pagination.KeySetPageRequest
import bessemer.cornerstone.data.pagination.PageRequest
import bessemer.cornerstone.data.pagination.SimplePageRequest
import bessemer.cornerstone.domain.OrderEnum
import bessemer.cornerstone.domain.Ordering
import bessemer.cornerstone.expression.Expression
import bessemer.cornerstone.expression.OperationType
import bessemer.cornerstone.expression._Expressions
import bessemer.cornerstone.util._Ranges
import com.google.common.collect.Range

object QueryUtils {

    @JvmStatic
    fun <T> buildPageQuery(originalQuery: StructuredQuery<T>, pageRequest: PageRequest): StructuredQuery<T> {
        when (pageRequest) {
            is SimplePageRequest -> {
                // Page p of size s covers rows [s*p, s*p+s), so page 2 of size 10 is [20, 30).
                val pageRange = Range.closedOpen(
                    pageRequest.size * pageRequest.page,
                    pageRequest.size * pageRequest.page + pageRequest.size
                )

                // When the page lies wholly outside the query's bounds, an empty range makes the
                // query return nothing, because Guava's intersection throws on disconnected
                // ranges.
                if (!originalQuery.bounds.isConnected(pageRange)) {
                    return originalQuery.bounds(_Ranges.EMPTY_INTEGERS)
                }

                // Bounds [5, 25) with page [20, 30) keep [20, 25), so an existing limit still caps
                // the last page.
                val range = originalQuery.bounds.intersection(pageRange)

                return originalQuery.bounds(range)
            }

            is KeySetPageRequest<*, *> -> {
                // Key-set paging sets its own limit and start point, so the query must start at
                // row 0 and have no upper bound.
                if (originalQuery.bounds.hasUpperBound()) {
                    throw IllegalArgumentException("Key Set pagination does not support queries which have an existing limit.")
                }

                if (!originalQuery.bounds.contains(0)) {
                    throw IllegalArgumentException("Key Set pagination does not support queries which have an existing offset.")
                }

                val orderings = originalQuery.orderings
                val keyField = pageRequest.keyField
                // Only no ordering or a single ordering on the key field is accepted, and
                // descending on the key switches to reverse mode.
                val reverseMode = when {
                    orderings == _Lists.empty<Ordering>() -> false
                    orderings == _Lists.of(Ordering.ascending(keyField)) -> false
                    orderings == _Lists.of(Ordering.descending(keyField)) -> true
                    else -> throw IllegalArgumentException("Key Set pagination does not support queries with custom orderings.")
                }

                val key = pageRequest.key

                // Setup Ordering
                val ordering = if (!reverseMode) Ordering.ascending(keyField) else Ordering.descending(keyField)

                // Build Page Query
                var pageQuery = originalQuery
                    .limit(pageRequest.size)
                    .withOrderings(_Lists.of(ordering))

                // A null key means the first page. Otherwise rows must lie strictly past the key
                // in the chosen direction, so ascending after key 42 keeps only keys greater than
                // 42.
                if (key != null) {
                    var operationType: OperationType = OperationType.GREATER_THAN
                    if (ordering.order == OrderEnum.DESCENDING) {
                        operationType = OperationType.LESS_THAN
                    }

                    val operation = _Expressions.operation<Any>(keyField, operationType, key)
                    pageQuery = pageQuery.where(operation)
                }

                return pageQuery
            }

            else -> {
                throw IllegalArgumentException("Unsupported page request: $pageRequest")
            }
        }
    }
}
