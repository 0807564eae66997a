/*
 * Turns expression trees into HQL text and binds each literal value to a named parameter. The
 * entry point that takes a resolver creates a fresh context, renders the expression and returns
 * the text together with the collected parameters. The dispatcher routes each node by its runtime
 * type. Operations recurse into their arguments, fields go through the resolver's fieldResolver,
 * and values are registered in the context state. Every step shares that state, including
 * subqueries rendered through custom expressions, so parameter names stay unique within one query
 * and equal values share one name.
 */
package alloy.hibernate.hql

import alloy.hibernate.query.StructuredQuery

import bessemer.cornerstone.collection._Maps
import bessemer.cornerstone.expression.CustomExpression
import bessemer.cornerstone.expression.Expression
import bessemer.cornerstone.expression.ExpressionField
import bessemer.cornerstone.expression.ExpressionValue
import bessemer.cornerstone.expression.OperationExpression
import bessemer.cornerstone.expression.OperationType

import java.util.stream.Collectors

object HqlExpressions {
    fun subquery(query: StructuredQuery<Any>): SubqueryExpression {
        return SubqueryExpression(query)
    }

    /**
     * Each call starts from empty state, so numbering begins at param_0. The parameters gathered
     * during rendering are returned next to the string.
     */
    fun resolveExpression(expression: Expression, resolver: HqlExpressionResolver = HqlExpressionResolver()): HqlExpressionResult {
        val context = HqlExpressionContext(resolver = resolver)
        val expressionString = resolveExpression(expression, context)
        return HqlExpressionResult(expressionString, _Maps.copy(context.state.parameters))
    }

    /**
     * Expression types other than these three and custom expressions are rejected.
     */
    fun resolveExpression(expression: Expression, context: HqlExpressionContext): String {
        // In each branch the smart cast makes Kotlin pick the more specific private overload;
        // without it this call would recurse into itself. Custom expressions render themselves
        // with this same context, so their parameters go into the same map.
        return when (expression) {
            is OperationExpression -> resolveExpression(expression, context)
            is ExpressionField -> resolveExpression(expression, context)
            is ExpressionValue -> resolveExpression(expression, context)
            is CustomExpression<*> -> (expression as CustomExpression<HqlExpressionContext>).resolve(context)
            else -> throw IllegalArgumentException("Unexpected expression type: ${expression.javaClass}")
        }
    }

    private fun resolveExpression(expression: OperationExpression, context: HqlExpressionContext): String {
        return when (expression.type) {
            // AND and OR join every rendered argument and wrap the result in parentheses, e.g. a,
            // b, c gives (a AND b AND c).
            OperationType.AND -> "(${expression.arguments.stream().map { resolveExpression(it, context) }.collect(Collectors.joining(" AND "))})"
            OperationType.OR -> "(${expression.arguments.stream().map { resolveExpression(it, context) }.collect(Collectors.joining(" OR "))})"
            // Only the first argument is read.
            OperationType.NOT -> "NOT ${resolveExpression(expression.arguments[0], context)}"
            OperationType.EQUALS -> {
                // A literal null on the right turns equality into IS NULL, e.g. x = null gives (x
                // IS NULL) and creates no parameter. A null on the left is not checked and takes
                // the normal path.
                if (expression.arguments[1] is ExpressionValue) {
                    val operand = expression.arguments[1] as ExpressionValue
                    if (operand.value == null) {
                        return "(${resolveExpression(expression.arguments[0], context)} IS NULL)"
                    }
                }
                "(${resolveExpression(expression.arguments[0], context)} = ${resolveExpression(expression.arguments[1], context)})"
            }
            OperationType.LESS_THAN -> "(${resolveExpression(expression.arguments[0], context)} < ${resolveExpression(expression.arguments[1], context)})"
            OperationType.GREATER_THAN -> "(${resolveExpression(expression.arguments[0], context)} > ${resolveExpression(expression.arguments[1], context)})"
            OperationType.LESS_THAN_EQUALS -> "(${resolveExpression(expression.arguments[0], context)} <= ${resolveExpression(expression.arguments[1], context)})"
            OperationType.GREATER_THAN_EQUALS -> "(${resolveExpression(expression.arguments[0], context)} >= ${resolveExpression(expression.arguments[1], context)})"
            OperationType.CONTAINS -> {
                "(${resolveExpression(expression.arguments[0], context)} IN (${resolveExpression(expression.arguments[1], context)}))"
            }
            OperationType.IS_EMPTY -> "(${resolveExpression(expression.arguments[0], context)} IS EMPTY)"
            else -> throw IllegalArgumentException("Unexpected operation type: ${expression.type}")
        }
    }

    private fun resolveExpression(field: ExpressionField, context: HqlExpressionContext): String {
        return context.resolver.fieldResolver.apply(field)
    }

    private fun resolveExpression(expression: ExpressionValue, context: HqlExpressionContext): String {
        // A value that is already bound reuses its name through the inverse map, e.g. the values
        // 5, "a", 5 resolve to :param_0, :param_1, :param_0. This also keeps the bimap from
        // rejecting a second key for an equal value.
        if (context.state.parameters.inverse().containsKey(expression.value)) {
            return ":${context.state.parameters.inverse()[expression.value]}"
        }

        // Otherwise the next index names a new parameter and the counter moves on. Nested
        // subqueries share this state, so names stay unique across them.
        val parameterIndex = context.state.parameterIndex
        val parameterName = "param_$parameterIndex"
        context.state.parameterIndex = parameterIndex + 1
        context.state.parameters[parameterName] = expression.value
        return ":$parameterName"
    }
}
