/*
 * Runs a structured query and returns every matching row as a list.
 */
package alloy.hibernate.query

interface QueryResolver {

    fun <T> resolve(query: StructuredQuery<T>): List<T>
}
