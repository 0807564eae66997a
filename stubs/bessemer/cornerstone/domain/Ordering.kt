// Stand-in for the outside bessemer.cornerstone orderings: only the members this project calls.
package bessemer.cornerstone.domain

import bessemer.cornerstone.expression.Expression

enum class OrderEnum {
    ASCENDING,
    DESCENDING
}

data class Ordering(val expression: Expression, val order: OrderEnum) {
    companion object {
        fun ascending(expression: Expression) = Ordering(expression, OrderEnum.ASCENDING)

        fun descending(expression: Expression) = Ordering(expression, OrderEnum.DESCENDING)
    }
}
