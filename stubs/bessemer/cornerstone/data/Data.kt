// Stand-in for the outside bessemer.cornerstone data sets: only the members this project calls.
package bessemer.cornerstone.data

import bessemer.cornerstone.data.pagination.PageData
import bessemer.cornerstone.data.pagination.PageRequest

import java.util.stream.Stream

interface Index<N, T> {
    fun findEach(mementos: Stream<N>): Stream<Pair<N, T>>
}

fun interface DataSet<T> {
    fun stream(): Stream<T>
}

interface Lexicon<N, T> : Index<N, T> {
    fun keys(): DataSet<N>

    fun entries(): DataSet<Pair<N, T>>
}

interface PagingLexicon<N, T> {
    fun keys(): PagingDataSet<N>

    fun entries(): PagingDataSet<Pair<N, T>>
}

/** Values read page after page. */
interface PagingDataSet<T> : DataSet<T> {
    fun pageLexicon(): Lexicon<PageRequest, PageData<T>>
}

/** A PagingDataSet made of three ways to read its pages. */
interface PagingDataSetAdapter<T> : PagingDataSet<T> {
    fun findPages(mementos: Stream<PageRequest>): Stream<Pair<PageRequest, PageData<T>>>

    fun streamPageData(): Stream<Pair<PageRequest, PageData<T>>>

    fun streamPages(): Stream<PageRequest>

    override fun stream(): Stream<T> = streamPageData().flatMap { it.second.data.stream() }

    override fun pageLexicon(): Lexicon<PageRequest, PageData<T>> = object : Lexicon<PageRequest, PageData<T>> {
        override fun findEach(mementos: Stream<PageRequest>) = findPages(mementos)

        override fun keys() = DataSet { streamPages() }

        override fun entries() = DataSet { streamPageData() }
    }
}
