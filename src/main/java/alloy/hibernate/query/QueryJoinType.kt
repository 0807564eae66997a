/*
 * The join kinds a QueryJoin can ask for: inner or left.
 */
package alloy.hibernate.query

enum class QueryJoinType {
    INNER,
    LEFT
}
