// Stand-in for the outside bessemer.cornerstone expressions: only the members this project calls.
package bessemer.cornerstone.expression

interface Expression

interface ExpressionContext

/** An expression that renders itself in a context of its own kind. */
interface CustomExpression<C : ExpressionContext> : Expression {
    fun resolve(context: C): String
}

data class ExpressionField(val field: Any) : Expression

data class ExpressionValue(val value: Any?) : Expression

data class OperationExpression(val type: OperationType, val arguments: List<Expression>) : Expression

enum class OperationType {
    AND,
    OR,
    NOT,
    EQUALS,
    LESS_THAN,
    GREATER_THAN,
    LESS_THAN_EQUALS,
    GREATER_THAN_EQUALS,
    CONTAINS,
    IS_EMPTY
}

object _Expressions {
    /** No condition. */
    val NULL: Expression = object : Expression {
        override fun toString() = "NULL"
    }

    /** NULL members are dropped: nothing left gives NULL, one left gives itself. */
    fun and(expressions: List<Expression>): Expression {
        val conditions = expressions.filter { it != NULL }
        return when (conditions.size) {
            0 -> NULL
            1 -> conditions[0]
            else -> OperationExpression(OperationType.AND, conditions)
        }
    }

    fun <T> operation(field: Expression, type: OperationType, value: T): Expression =
            OperationExpression(type, listOf(field, ExpressionValue(value)))

    fun contains(field: Expression, values: Collection<*>): Expression =
            operation(field, OperationType.CONTAINS, values)
}
