/*
 * Describes what a query selects: an expression string, the class of its results and whether
 * duplicates are dropped; the factories build it from a string or a field expression.
 */
package alloy.hibernate.query

import bessemer.cornerstone.expression.ExpressionField

data class QuerySelect<out T>(
    val type: Class<@UnsafeVariance T>,
    val expression: String,
    val distinct: Boolean = false
) {

    companion object {
        fun <T> of(type: Class<T>, expression: String, distinct: Boolean = false): QuerySelect<T> {
            return QuerySelect(type, expression, distinct)
        }

        fun <T> of(type: Class<T>, expression: ExpressionField, distinct: Boolean = false): QuerySelect<T> {
            // The field's toString() becomes the expression string.
            return QuerySelect.of(type, expression.field.toString(), distinct)
        }
    }
}
