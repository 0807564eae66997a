package alloy.hibernate

import alloy.hibernate.hql.HqlUtils
import alloy.hibernate.hql._Hql

import bessemer.cornerstone.domain.Ordering
import bessemer.cornerstone.expression.ExpressionField
import bessemer.cornerstone.expression.OperationType
import bessemer.cornerstone.expression._Expressions

/**
 * Builds a query over the people in the test database, prints its HQL and parameters, then runs it.
 */
fun main() {
    val query = _Hql.selectFrom(Person::class.java, "p")
        .where(_Expressions.operation(ExpressionField("p.age"), OperationType.GREATER_THAN, 25))
        .order(listOf(Ordering.descending(ExpressionField("p.id"))))

    val hql = HqlUtils.resolveQuery(query)
    println("HQL: ${hql.expressionString}")
    println("Parameters: ${hql.parameters}")
    _Hql.getResults(query, Database.entityManager()).forEach { println(it) }
    Database.factory.close()
}
