/*
 * Looks up values by memento in batches. Incoming mementos are split into groups of pageSize
 * (default 50), and each group becomes one contains filter on the memento field. Every result is
 * then paired with the memento computed from it.
 */
package alloy.hibernate.query

import bessemer.cornerstone.collection.toList
import bessemer.cornerstone.collection._Streams
import bessemer.cornerstone.data.Index
import bessemer.cornerstone.expression._Expressions

import java.util.stream.Stream

class MementizedQueryIndex<N, T>(
        private val context: QueryIndexContext<N, T>,
        private val pageSize: Int = 50
) : Index<N, T> {

    override fun findEach(mementos: Stream<N>): Stream<Pair<N, T>> =
            _Streams.partition(mementos, pageSize)
                    .flatMap { chunkedFind(it) }

    /**
     * Pairs are built from the results, so mementos without a match simply do not appear.
     */
    private fun chunkedFind(mementos: Stream<N>): Stream<Pair<N, T>> =
            context.query
                    .where(_Expressions.contains(context.mementoMetadata.mementoField, mementos.toList()))
                    .let { context.resolver.resolve(it).stream() }
                    .map { context.mementoMetadata.mementizer(it) to it }
}
