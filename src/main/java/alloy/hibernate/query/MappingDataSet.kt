/*
 * Exposes a paging data set with each page's data list rewritten by a transformer, while each page
 * request stays unchanged. All three methods read from the wrapped set's page lexicon. The
 * transformer receives a whole page's list at a time, once per returned page.
 */
package alloy.hibernate.query

import bessemer.cornerstone.data.PagingDataSet
import bessemer.cornerstone.data.PagingDataSetAdapter
import bessemer.cornerstone.data.pagination.PageData
import bessemer.cornerstone.data.pagination.PageRequest

import java.util.stream.Stream

class MappingDataSet<T, N>(
        private val dataSet: PagingDataSet<T>,
        private val transformer: (List<T>) -> List<N>
) : PagingDataSetAdapter<N> {

    override fun findPages(mementos: Stream<PageRequest>): Stream<Pair<PageRequest, PageData<N>>> =
            dataSet.pageLexicon()
                    .findEach(mementos)
                    .map { it.first to PageData(it.second.pageRequest, transformer(it.second.data)) }

    override fun streamPageData(): Stream<Pair<PageRequest, PageData<N>>> =
    dataSet.pageLexicon()
            .entries()
            .stream()
            .map { it.first to PageData(it.second.pageRequest, transformer(it.second.data)) }

    /**
     * Keys pass straight through, so listing pages never invokes the transformer.
     */
    override fun streamPages(): Stream<PageRequest> =
    dataSet.pageLexicon().keys().stream()
}
