/*
 * Turns page requests into pages of query results and supports only key-set requests, which
 * QueryUtils rebuilds into page queries before the resolver runs them. A request whose query
 * returns no rows is dropped from the output instead of becoming an empty page. Any other request
 * type throws IllegalArgumentException once the stream reaches it.
 */
package alloy.hibernate.query

import bessemer.cornerstone.data.Index
import bessemer.cornerstone.data.pagination.KeySetPageRequest
import bessemer.cornerstone.data.pagination.PageData
import bessemer.cornerstone.data.pagination.PageRequest

import java.util.Optional
import java.util.stream.Stream

class PaginatedQueryIndex<T>(private val context: QueryContext<T>) : Index<PageRequest, PageData<T>> {

    override fun findEach(mementos: Stream<PageRequest>): Stream<Pair<PageRequest, PageData<T>>> =
            mementos
                    .map { resolve(it) }
                    .filter { it.isPresent }
                    .map { it.get() }
                    .map { it.pageRequest to it }

    private fun resolve(pageRequest: PageRequest): Optional<PageData<T>> {
        if (pageRequest is KeySetPageRequest<*, *>) {
            val query = QueryUtils.buildPageQuery(context.query, pageRequest)
            val results = context.resolver.resolve(query)

            // Mapping an empty result to Optional.empty is what lets findEach filter that request
            // out.
            return if (results.isEmpty()) Optional.empty()
            else Optional.of(PageData(pageRequest, results))
        }

        throw IllegalArgumentException("Page request type not supported $pageRequest")
    }
}
