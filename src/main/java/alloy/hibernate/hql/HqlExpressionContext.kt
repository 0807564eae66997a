/*
 * Holds the field resolver and the parameter state that are shared while one HQL query is
 * rendered.
 */
package alloy.hibernate.hql

import bessemer.cornerstone.expression.ExpressionContext

class HqlExpressionContext(val resolver: HqlExpressionResolver = HqlExpressionResolver(), val state: HqlExpressionState = HqlExpressionState()) : ExpressionContext
