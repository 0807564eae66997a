// Stand-in for the outside bessemer.cornerstone range helpers: only the members this project calls.
package bessemer.cornerstone.util

import com.google.common.collect.ContiguousSet
import com.google.common.collect.DiscreteDomain
import com.google.common.collect.Range

object _Ranges {
    val EMPTY_INTEGERS: Range<Int> = Range.closedOpen(0, 0)

    /** How many integers the range holds; null when it has no upper bound. */
    fun size(range: Range<Int>): Int? =
            if (range.hasUpperBound()) ContiguousSet.create(range, DiscreteDomain.integers()).size else null
}

fun <T : Any> T?.ifPresent(action: (T) -> Unit) {
    if (this != null) {
        action(this)
    }
}
