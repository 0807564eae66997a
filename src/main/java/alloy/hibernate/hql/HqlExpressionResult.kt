/*
 * Pairs rendered HQL text with the named parameter values it refers to.
 */
package alloy.hibernate.hql

data class HqlExpressionResult(val expressionString: String, val parameters: Map<String, Any?>)
