/*
 * Exposes a structured query as paged data keyed by mementos, where the context's mementizer
 * derives each result's key. Entries come from a paged value data set mapped to (memento, value)
 * pairs. Keys come either from a separate query that selects only the memento field and has its
 * own paging, or from the same value data set mapped to mementos. Lookups by memento go through an
 * index built on the same context. The with methods return new lexicons and leave this one
 * unchanged.
 */
package alloy.hibernate.query

import bessemer.cornerstone.data.Index
import bessemer.cornerstone.data.PagingDataSet
import bessemer.cornerstone.data.PagingLexicon
import bessemer.cornerstone.data.pagination.KeySetPaginationStrategy
import bessemer.cornerstone.data.pagination.PaginationStrategy
import bessemer.cornerstone.function._Functions
import bessemer.cornerstone.memento.MementoMetadata
import java.util.stream.Stream

class QueryLexicon<N, T> @JvmOverloads constructor(
    private val context: QueryIndexContext<N, T>,
    private val valuePaginationStrategy: PaginationStrategy<T>,
    private val keyPaginationStrategy: PaginationStrategy<N>? = null
) : PagingLexicon<N, T> {

    /**
     * Built from the same context and given the value strategy's page size.
     */
    private val index: Index<N, T> =
        MementizedQueryIndex(this.context, this.valuePaginationStrategy.attributes.pageSize)

    private val dataSet: MappingDataSet<T, Pair<N, T>>
    private val keyDataSet: PagingDataSet<N>

    init {
        val valueDataSet = QueryDataSet(this.context, this.valuePaginationStrategy)

        this.dataSet = MappingDataSet<T, Pair<N, T>>(
            valueDataSet,
            _Functions.multiplex {
                // Each loaded value v with memento m becomes the pair (m, v).
                this.context.mementoMetadata.mementizer(it) to it
            }
        )

        // With a key strategy, the key query is the context query with its select replaced by the
        // memento field, so it pages through mementos alone.
        if (this.keyPaginationStrategy != null) {
            val keysetQuery = this.context.query.withSelect(
                QuerySelect.of(
                    this.context.mementoMetadata.mementoType,
                    this.context.mementoMetadata.mementoField
                )
            )
            this.keyDataSet = QueryDataSet(
                this.context.withQuery(keysetQuery),
                this.keyPaginationStrategy
            )
        } else {
            // Without one, keys share the value data set and its paging, and each loaded value is
            // mapped to its memento.
            this.keyDataSet = MappingDataSet<T, N>(
                valueDataSet,
                _Functions.multiplex { this.context.mementoMetadata.mementizer(it) }
            )
        }
    }

    fun findEach(mementos: Stream<N>): Stream<Pair<N, T>> {
        return this.index.findEach(mementos)
    }

    override fun keys(): PagingDataSet<N> {
        return this.keyDataSet
    }

    override fun entries(): MappingDataSet<T, Pair<N, T>> {
        return this.dataSet
    }

    /**
     * Builds a new lexicon, and so new data sets, around the new query with the same strategies.
     */
    fun withQuery(query: StructuredQuery<T>): QueryLexicon<N, T> {
        return QueryLexicon(
            this.context.withQuery(query),
            this.valuePaginationStrategy,
            this.keyPaginationStrategy
        )
    }

    /**
     * A key strategy is rebuilt to page the new mementos by their own field.
     */
    fun <K> withMemento(mementoMetadata: MementoMetadata<T, K>): QueryLexicon<K, T> {
        // The query and resolver carry over, and the value strategy is reused unchanged.
        return QueryLexicon(
            QueryIndexContext(this.context.query, this.context.resolver, mementoMetadata),
            this.valuePaginationStrategy,
            this.keyPaginationStrategy?.let {
                // The key query already returns mementos, so the new key metadata uses identity as
                // its mementizer, the memento type for both types, and keeps the old page
                // attributes.
                KeySetPaginationStrategy(it.attributes, MementoMetadata(
                    _Functions::identity, mementoMetadata.mementoType, mementoMetadata.mementoType, mementoMetadata.mementoField
                ))
            }
        )
    }
}
