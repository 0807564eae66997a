/*
 * Checks how a structured query is run. Bounds become the first row and the row count, a cache
 * region becomes cache hints, and page requests become bounded or key-set queries. Also checks
 * that PaginatedQueryIndex drops empty pages and refuses simple page requests, and that the
 * helpers set the session's cache and flush modes.
 */
package alloy.hibernate

import alloy.hibernate.hql.HqlUtils
import alloy.hibernate.hql._Hql
import alloy.hibernate.query.PaginatedQueryIndex
import alloy.hibernate.query.QueryContext
import alloy.hibernate.query.QueryUtils
import alloy.hibernate.util.HibernateQueryUtils
import alloy.hibernate.util.HibernateUtils

import bessemer.cornerstone.data.pagination.KeySetPageRequest
import bessemer.cornerstone.data.pagination.SimplePageRequest
import bessemer.cornerstone.domain.Ordering
import bessemer.cornerstone.expression.ExpressionField
import bessemer.cornerstone.expression.OperationType
import bessemer.cornerstone.expression._Expressions
import bessemer.cornerstone.util._Ranges

import com.google.common.collect.Range

import org.hibernate.CacheMode
import org.hibernate.FlushMode
import org.hibernate.Session
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

import java.util.Optional
import java.util.stream.Collectors
import java.util.stream.Stream
import javax.persistence.CacheRetrieveMode
import javax.persistence.CacheStoreMode

class QueryTest {
    private val id = ExpressionField("p.id")
    private val people = _Hql.selectFrom(Person::class.java, "p")
    private val entityManager = Database.entityManager()

    /**
     * Every key-set request here pages on p.id in threes.
     */
    private fun keySet(key: Long?) = KeySetPageRequest<Person, Long>(id, key, 3)

    @Test
    fun `a query runs with its parameters, first row and row count`() {
        val ordered = people.order(listOf(Ordering.ascending(id)))

        // Rows count from 0 in id order, so closed(2, 4) is rows 2 to 4, ids 3 to 5.
        assertEquals(listOf(3L, 4L, 5L), _Hql.getResults(ordered.bounds(Range.closed(2, 4)), entityManager).map { it.id })
        // open(2, 5) excludes both ends, leaving rows 3 and 4: ids 4 and 5.
        assertEquals(listOf(4L, 5L), _Hql.getResults(ordered.bounds(Range.open(2, 5)), entityManager).map { it.id })
        // limit(2) on the default atLeast(0) bounds gives closedOpen(0, 2).
        assertEquals(listOf(1L, 2L), _Hql.buildResolver(entityManager).resolve(ordered.limit(2)).map { it.id })
        assertEquals(7L, _Hql.getResult(people.where(_Expressions.operation(id, OperationType.EQUALS, 7L)), entityManager)?.id)
        // A query with no match gives null instead of throwing.
        assertNull(_Hql.getResult(people.where(_Expressions.operation(id, OperationType.EQUALS, 99L)), entityManager))
    }

    @Test
    fun `a query with a cache region is cacheable in that region`() {
        val query = HibernateQueryUtils.buildPlatformQuery(people.copy(cacheRegion = Optional.of("people")), entityManager)
        // A present region sets both the cacheable hint and the region hint.
        assertEquals(true, query.hints["org.hibernate.cacheable"])
        assertEquals("people", query.hints["org.hibernate.cacheRegion"])
        assertEquals(10, query.resultList.size)

        val unnamed = HibernateQueryUtils.buildPlatformQuery(people, entityManager)
        HibernateQueryUtils.cache(unnamed, "")
        assertEquals(true, unnamed.hints["org.hibernate.cacheable"])
        assertNull(unnamed.hints["org.hibernate.cacheRegion"])
    }

    @Test
    fun `a simple page is cut from the bounds`() {
        val bounded = people.bounds(Range.closedOpen(5, 25))
        // Page 2 of size 10 covers rows 20 to 30, and cutting it with [5, 25) leaves [20, 25).
        // Page 3 covers 30 to 40, which misses the bounds and gives the empty range.
        assertEquals(Range.closedOpen(20, 25), QueryUtils.buildPageQuery(bounded, SimplePageRequest(2, 10)).bounds)
        assertEquals(_Ranges.EMPTY_INTEGERS, QueryUtils.buildPageQuery(bounded, SimplePageRequest(3, 10)).bounds)
    }

    @Test
    fun `a key set page follows the key in the ordering direction`() {
        val ascending = QueryUtils.buildPageQuery(people, keySet(3L))
        // With no ordering, the key becomes a greater-than condition and the key field an
        // ascending ordering.
        assertEquals("select p from alloy.hibernate.Person as p where (p.id > :param_0) order by p.id asc",
            HqlUtils.resolveQuery(ascending).expressionString)
        assertEquals(listOf(4L, 5L, 6L), _Hql.getResults(ascending, entityManager).map { it.id })

        val descending = QueryUtils.buildPageQuery(people.order(listOf(Ordering.descending(id))), keySet(3L))
        // A descending ordering on the key field flips the condition to less-than, leaving 2 and 1
        // below key 3.
        assertEquals(listOf(2L, 1L), _Hql.getResults(descending, entityManager).map { it.id })
    }

    @Test
    fun `a key set page refuses limits, offsets and other orderings`() {
        // A limit, a first row other than 0, or an ordering on a field other than the key is each
        // refused.
        assertThrows<IllegalArgumentException> { QueryUtils.buildPageQuery(people.limit(5), keySet(null)) }
        assertThrows<IllegalArgumentException> { QueryUtils.buildPageQuery(people.bounds(Range.atLeast(2)), keySet(null)) }
        assertThrows<IllegalArgumentException> {
            QueryUtils.buildPageQuery(people.order(listOf(Ordering.ascending(ExpressionField("p.age")))), keySet(null))
        }
    }

    @Test
    fun `pages are read by request and an empty page is dropped`() {
        val index = PaginatedQueryIndex(QueryContext(people, _Hql.buildResolver(entityManager)))

        // Nothing lies past id 10, so keySet(10L) yields no pair, and the page after 9 holds only
        // 10.
        val pages = index.findEach(Stream.of(keySet(null), keySet(9L), keySet(10L))).collect(Collectors.toList())

        assertEquals(listOf(keySet(null), keySet(9L)), pages.map { it.first })
        assertEquals(listOf(listOf(1L, 2L, 3L), listOf(10L)), pages.map { page -> page.second.data.map { it.id } })
        // count forces the lazy stream, so the refusal of a simple page request is raised here.
        assertThrows<IllegalArgumentException> { index.findEach(Stream.of(SimplePageRequest(0, 3))).count() }
    }

    @Test
    fun `a session takes cache and flush modes`() {
        HibernateUtils.setCacheMode(entityManager, CacheMode.REFRESH)
        HibernateUtils.setFlushMode(entityManager, FlushMode.MANUAL)

        val session = entityManager.unwrap(Session::class.java)
        assertEquals(CacheMode.REFRESH, session.cacheMode)
        assertEquals(FlushMode.MANUAL, session.hibernateFlushMode)
        // Through the JPA properties, REFRESH shows up as bypass when retrieving and refresh when
        // storing.
        assertEquals(CacheRetrieveMode.BYPASS, entityManager.properties["javax.persistence.cache.retrieveMode"])
        assertEquals(CacheStoreMode.REFRESH, entityManager.properties["javax.persistence.cache.storeMode"])
    }
}
