// Stand-in for the outside bessemer.cornerstone pagination: only the members this project calls.
package bessemer.cornerstone.data.pagination

import bessemer.cornerstone.expression.ExpressionField
import bessemer.cornerstone.memento.MementoMetadata

interface PageRequest

data class SimplePageRequest(val page: Int, val size: Int) : PageRequest

/** Up to size values of type T past key in keyField; a null key asks for the first page. */
data class KeySetPageRequest<T, N>(val keyField: ExpressionField, val key: N?, val size: Int) : PageRequest

data class PageData<T>(val pageRequest: PageRequest, val data: List<T>)

data class PaginationAttributes(val pageSize: Int = 50)

interface PaginationStrategy<T> {
    val attributes: PaginationAttributes

    fun firstPage(): PageRequest

    fun nextPage(page: PageData<T>): PageRequest
}

/** Each page asks for the keys past the memento of the last value before it. */
class KeySetPaginationStrategy<T, N>(
        override val attributes: PaginationAttributes,
        private val mementoMetadata: MementoMetadata<T, N>
) : PaginationStrategy<T> {
    override fun firstPage(): PageRequest =
            KeySetPageRequest<T, N>(mementoMetadata.mementoField, null, attributes.pageSize)

    override fun nextPage(page: PageData<T>): PageRequest =
            KeySetPageRequest<T, N>(mementoMetadata.mementoField, mementoMetadata.mementizer(page.data.last()), attributes.pageSize)
}
