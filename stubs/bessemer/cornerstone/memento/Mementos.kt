// Stand-in for the outside bessemer.cornerstone mementos: only the members this project calls.
package bessemer.cornerstone.memento

import bessemer.cornerstone.expression.ExpressionField

/** An entity with a Long id. */
interface Identifiable {
    val id: Long
}

/** How a value of type is named by a memento of mementoType, stored in mementoField. */
data class MementoMetadata<T, N>(
        val mementizer: (T) -> N,
        val type: Class<T>,
        val mementoType: Class<N>,
        val mementoField: ExpressionField
) {
    companion object {
        fun <T : Identifiable> of(type: Class<T>, mementoField: ExpressionField): MementoMetadata<T, Long> =
                MementoMetadata({ it.id }, type, Long::class.javaObjectType, mementoField)
    }
}
