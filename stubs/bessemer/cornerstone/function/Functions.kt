// Stand-in for the outside bessemer.cornerstone function helpers: only the members this project calls.
package bessemer.cornerstone.function

object _Functions {
    fun <T> identity(value: T): T = value

    /** Applies function to each element of a list. */
    fun <T, R> multiplex(function: (T) -> R): (List<T>) -> List<R> = { it.map(function) }
}
