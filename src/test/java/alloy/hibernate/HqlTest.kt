/*
 * Checks how structured queries and expressions render to HQL text and named parameters, and runs
 * several of them against the seeded database to check the rows. It covers the adding and
 * replacing modifiers, limit arithmetic, every operation type, parameter reuse, null equality,
 * parameter numbering inside subqueries, fetch joins and the refusal of an expression that cannot
 * be rendered.
 */
package alloy.hibernate

import alloy.hibernate.hql.HqlExpressionResolver
import alloy.hibernate.hql.HqlExpressions
import alloy.hibernate.hql.HqlUtils
import alloy.hibernate.hql._Hql
import alloy.hibernate.query.QueryJoin
import alloy.hibernate.query.QueryJoinType
import alloy.hibernate.query.QuerySelect

import bessemer.cornerstone.domain.Ordering
import bessemer.cornerstone.expression.ExpressionField
import bessemer.cornerstone.expression.OperationExpression
import bessemer.cornerstone.expression.OperationType
import bessemer.cornerstone.expression._Expressions

import com.google.common.collect.Range

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

import java.util.function.Function

class HqlTest {
    private val id = ExpressionField("p.id")

    /**
     * _Expressions.operation wraps the value in an ExpressionValue, which renders as a named
     * parameter.
     */
    private fun operation(field: String, type: OperationType, value: Any?) =
        _Expressions.operation(ExpressionField(field), type, value)

    @Test
    fun `a structured query renders as HQL with named parameters and runs`() {
        val query = _Hql.selectFrom(Person::class.java, "p")
            .join("p.boss", "b")
            .where(operation("b.name", OperationType.EQUALS, "person1"))
            .order(listOf(Ordering.descending(id)))

        val result = HqlUtils.resolveQuery(query)

        // Parameters are numbered from param_0 in the order their values are met.
        assertEquals("select p from alloy.hibernate.Person as p join p.boss as b where (b.name = :param_0) order by p.id desc",
            result.expressionString)
        assertEquals(mapOf("param_0" to "person1"), result.parameters)
        // Persons 2 to 5 have person1 as boss, and the descending ordering gives them from 5 down
        // to 2.
        assertEquals(listOf(5L, 4L, 3L, 2L), _Hql.getResults(query, Database.entityManager()).map { it.id })
    }

    @Test
    fun `join qualifiers, where and order add while their with forms replace, and limit counts from the first row`() {
        // The second withJoins overwrites the first with the joins of a fragment for Person as p,
        // so x never appears; joining the class then adds o.
        val query = _Hql.select(Long::class.javaObjectType, id)
            .withJoins(listOf(QueryJoin("alloy.hibernate.Person", "x")))
            .withJoins(_Hql.fragment(Person::class.java, "p").joins)
            .join(Person::class.java, "o").on(OperationExpression(OperationType.EQUALS, listOf(ExpressionField("o.id"), id)))
            .where(operation("p.age", OperationType.GREATER_THAN, 1))
            .where(operation("p.age", OperationType.LESS_THAN, 9))
            .order(listOf(Ordering.ascending(ExpressionField("p.age"))))
            .order(listOf(Ordering.descending(id)))

        // The on condition of o's join appears at the front of the where clause, not in the join,
        // and the two where calls nest as AND(first, second).
        assertEquals("select p.id from alloy.hibernate.Person as p join alloy.hibernate.Person as o where ((o.id = p.id) AND " +
                "((p.age > :param_0) AND (p.age < :param_1))) order by p.age asc, p.id desc", HqlUtils.resolveQuery(query).expressionString)
        // take(1) keeps only the p join, withWhere and withOrderings throw away what the chain
        // built, and withSelect switches the projection to distinct p.
        val replaced = query.withJoins(query.joins.take(1)).withWhere(operation("p.age", OperationType.EQUALS, 2))
            .withOrderings(listOf(Ordering.ascending(id)))
            .withSelect(QuerySelect.of(Person::class.java, "p", distinct = true))
        assertEquals("select distinct p from alloy.hibernate.Person as p where (p.age = :param_0) order by p.id asc",
            HqlUtils.resolveQuery(replaced).expressionString)
        assertEquals(Range.closedOpen(6, 9), query.bounds(Range.greaterThan(5)).limit(3).bounds)
    }

    @Test
    fun `each operation renders, an equal value reuses its parameter, and the field resolver renames fields`() {
        val expression = OperationExpression(OperationType.OR, listOf(
            OperationExpression(OperationType.AND, listOf(
                operation("a", OperationType.LESS_THAN, 1),
                operation("a", OperationType.GREATER_THAN, 2),
                operation("a", OperationType.LESS_THAN_EQUALS, 1),
                operation("a", OperationType.GREATER_THAN_EQUALS, 3))),
            OperationExpression(OperationType.NOT, listOf(operation("a", OperationType.EQUALS, 4))),
            _Expressions.contains(ExpressionField("a"), listOf(5, 6)),
            OperationExpression(OperationType.IS_EMPTY, listOf(ExpressionField("a")))))
        // Every field is rewritten with an x. prefix, which is why a renders as x.a throughout.
        val resolver = HqlExpressionResolver().apply { fieldResolver = Function { "x.${it.field}" } }

        val result = HqlExpressions.resolveExpression(expression, resolver)

        // The value 1 occurs twice and both uses bind param_0, so numbering moves on only for a
        // new value; CONTAINS binds the whole list as one parameter.
        assertEquals("(((x.a < :param_0) AND (x.a > :param_1) AND (x.a <= :param_0) AND (x.a >= :param_2)) OR " +
                "NOT (x.a = :param_3) OR (x.a IN (:param_4)) OR (x.a IS EMPTY))", result.expressionString)
        assertEquals(mapOf("param_0" to 1, "param_1" to 2, "param_2" to 3, "param_3" to 4, "param_4" to listOf(5, 6)), result.parameters)
    }

    @Test
    fun `a null compared with equals is IS NULL and binds nothing`() {
        val result = HqlExpressions.resolveExpression(operation("p.boss", OperationType.EQUALS, null))

        assertEquals("(p.boss IS NULL)", result.expressionString)
        assertEquals(mapOf<String, Any?>(), result.parameters)
    }

    @Test
    fun `a subquery in a where clause continues the outer parameter numbering`() {
        // Its only join names the entity, and the expected text shows that this first join becomes
        // the from clause.
        val bosses = _Hql.select(Long::class.javaObjectType, "s.boss.id")
            .join(QueryJoin("alloy.hibernate.Person", "s"))
            .where(operation("s.id", OperationType.GREATER_THAN, 5L))
        val query = _Hql.selectFrom(Person::class.java, "p")
            .where(operation("p.age", OperationType.GREATER_THAN, 0))
            .where(OperationExpression(OperationType.CONTAINS, listOf(id, HqlExpressions.subquery(bosses))))

        val result = HqlUtils.resolveQuery(query)

        // The outer where takes param_0 first, so the subquery's value gets param_1.
        assertEquals("select p from alloy.hibernate.Person as p where ((p.age > :param_0) AND (p.id IN " +
                "(select s.boss.id from alloy.hibernate.Person as s where (s.id > :param_1))))", result.expressionString)
        assertEquals(mapOf<String, Any>("param_0" to 0, "param_1" to 5L), result.parameters)
        // Persons 6 to 10 are the only ones with id above 5 and all have boss 2, so the IN matches
        // just person 2.
        assertEquals(listOf(2L), _Hql.getResults(query, Database.entityManager()).map { it.id })
    }

    @Test
    fun `a fetching join is written with fetch`() {
        val query = _Hql.selectFrom(Person::class.java, "p")
            .join(QueryJoin("p.boss", "b", QueryJoinType.LEFT).withFetch(true))
            .join(QueryJoin("b.boss", "c").withFetch(true))

        // The text ends with the space after the last join, because no where or order clause
        // follows it.
        assertEquals("select p from alloy.hibernate.Person as p left join fetch p.boss as b join fetch b.boss as c ",
            HqlUtils.resolveQuery(query).expressionString)
        // The inner join on b.boss keeps only people whose boss has a boss: 6 to 10, under 2, who
        // is under 1. Sorted because no ordering is given.
        assertEquals((6L..10L).toList(), _Hql.getResults(query, Database.entityManager()).map { it.id }.sorted())
    }

    @Test
    fun `an expression of another type is refused`() {
        // NULL is not an operation, field or value, so it cannot be rendered.
        assertThrows<IllegalArgumentException> { HqlExpressions.resolveExpression(_Expressions.NULL) }
    }
}
