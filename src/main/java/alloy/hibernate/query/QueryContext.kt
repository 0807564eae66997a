package alloy.hibernate.query

import bessemer.cornerstone.memento.MementoMetadata

/**
 * A query with the resolver that runs it.
 */
open class QueryContext<T>(val query: StructuredQuery<T>, val resolver: QueryResolver)

/**
 * A query context whose values are named by mementos.
 */
class QueryIndexContext<N, T>(
    query: StructuredQuery<T>,
    resolver: QueryResolver,
    val mementoMetadata: MementoMetadata<T, N>
) : QueryContext<T>(query, resolver) {

    /**
     * The mementos stay those of T; a key query reads them as its values.
     */
    fun <R> withQuery(query: StructuredQuery<R>): QueryIndexContext<N, R> =
        QueryIndexContext(query, resolver, mementoMetadata as MementoMetadata<R, N>)
}
