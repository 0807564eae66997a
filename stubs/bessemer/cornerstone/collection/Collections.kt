// Stand-in for the outside bessemer.cornerstone collection helpers: only the members this project calls.
package bessemer.cornerstone.collection

import com.google.common.collect.Iterators
import com.google.common.collect.Streams
import java.util.stream.Collector
import java.util.stream.Collectors
import java.util.stream.Stream

object _Maps {
    /** A copy that keeps null values. */
    fun <K, V> copy(map: Map<K, V>): Map<K, V> = LinkedHashMap(map)
}

object _Lists {
    fun <T> append(iterable: Iterable<T>, element: T): List<T> = iterable.toList() + element

    fun <T> last(list: List<T>): T = list.last()

    fun <T> empty(): List<T> = emptyList()

    fun <T> of(vararg elements: T): List<T> = listOf(*elements)
}

object _Sets {
    fun <T> collect(): Collector<T, *, Set<T>> = Collectors.toCollection<T, Set<T>> { LinkedHashSet() }
}

object _Iterables {
    /** The single element, null when there is none. */
    fun <T> only(iterable: Iterable<T>): T? {
        val iterator = iterable.iterator()
        if (!iterator.hasNext()) {
            return null
        }
        val element = iterator.next()
        require(!iterator.hasNext()) { "Expected at most one element" }
        return element
    }
}

object _Streams {
    /** Chunks of at most size elements, read lazily. */
    fun <T> partition(stream: Stream<T>, size: Int): Stream<Stream<T>> =
            Streams.stream(Iterators.partition(stream.iterator(), size)).map { it.stream() }
}

fun <T> Stream<T>.toList(): List<T> = collect(Collectors.toList())
