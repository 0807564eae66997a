/*
 * Maps expression fields to HQL text. By default it uses the field's toString.
 */
package alloy.hibernate.hql

import bessemer.cornerstone.expression.ExpressionField

import java.util.function.Function

class HqlExpressionResolver {
    var fieldResolver: Function<ExpressionField, String> = Function { t -> t.field.toString() }
}
