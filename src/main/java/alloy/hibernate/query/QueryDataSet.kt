/*
 * Reads the query held by a context one page at a time, so callers get pages as they are fetched
 * and never the whole result at once. Every page request goes through one PaginatedQueryIndex
 * built from the context. Page data, the page requests and the inherited value stream all come
 * from findPages or streamPageData. Each call starts again from the strategy's first request.
 */
package alloy.hibernate.query

import bessemer.cornerstone.data.PagingDataSetAdapter
import bessemer.cornerstone.data.pagination.PageData
import bessemer.cornerstone.data.pagination.PageRequest
import bessemer.cornerstone.data.pagination.PaginationStrategy

import java.util.stream.Stream

/**
 * Pages the context's query: the strategy's first request, then the next request after each
 * page, until a page comes back empty.
 */
class QueryDataSet<T>(
    context: QueryContext<T>,
    private val paginationStrategy: PaginationStrategy<T>
) : PagingDataSetAdapter<T> {

    private val index = PaginatedQueryIndex(context)

    override fun findPages(mementos: Stream<PageRequest>): Stream<Pair<PageRequest, PageData<T>>> =
        index.findEach(mementos)

    /**
     * findPage gives null when the index returns no pair for a request, and the predicate stops
     * there. So nextPage only ever receives a page that was found, which a strategy that reads the
     * last value of a page needs.
     */
    override fun streamPageData(): Stream<Pair<PageRequest, PageData<T>>> =
        Stream.iterate(findPage(paginationStrategy.firstPage()), { it != null }, { findPage(paginationStrategy.nextPage(it!!.second)) })
            .map { it!! }

    override fun streamPages(): Stream<PageRequest> = streamPageData().map { it.first }

    /**
     * Only the first pair counts, and an absent one becomes the null that ends streamPageData.
     */
    private fun findPage(pageRequest: PageRequest): Pair<PageRequest, PageData<T>>? =
        findPages(Stream.of(pageRequest)).findFirst().orElse(null)
}
