/*
 * Builds a JPA TypedQuery from a StructuredQuery and runs it. buildPlatformQuery resolves the
 * structured query into an HQL string and a parameter map through HqlUtils, then creates the typed
 * query on the given EntityManager and binds each parameter. After that it adds the cache hints
 * and the row window taken from the query's bounds. The cache overloads set Hibernate query hints.
 */
package alloy.hibernate.util

import alloy.hibernate.hql.HqlExpressionResolver
import alloy.hibernate.hql.HqlUtils
import alloy.hibernate.query.StructuredQuery

import bessemer.cornerstone.collection._Iterables
import bessemer.cornerstone.util.ifPresent
import bessemer.cornerstone.util._Ranges

import com.google.common.collect.BoundType

import javax.persistence.EntityManager
import javax.persistence.TypedQuery

import org.apache.commons.lang3.StringUtils

object HibernateQueryUtils {

    /* HQL Hints */
    private const val CACHEABLE_KEY = "org.hibernate.cacheable"

    @JvmStatic
    fun <T> getResults(query: TypedQuery<T>): List<T> =
        query.resultList

    @JvmStatic
    fun <T> getResult(query: TypedQuery<T>): T? =
        _Iterables.only(query.resultList)

    fun <T> buildPlatformQuery(
        query: StructuredQuery<T>,
        entityManager: EntityManager,
        resolver: HqlExpressionResolver = HqlExpressionResolver()
    ): TypedQuery<T> {
        val queryResult = HqlUtils.resolveQuery(query, resolver)
        StructuredQuery.logger.trace { "Built hql query string: ${queryResult.expressionString}" }

        // The result class comes from the query's select type, so the HQL must produce rows of
        // that type.
        val platformQuery = entityManager.createQuery(queryResult.expressionString, query.select.type)

        queryResult.parameters.entries.forEach { (key, value) ->
            platformQuery.setParameter(key, value)
        }

        if (query.cacheRegion.isPresent) {
            cache(platformQuery, query.cacheRegion.get())
        }

        // maxResults is set only when _Ranges.size yields a value for the bounds.
        _Ranges.size(query.bounds).ifPresent { maxResults ->
            platformQuery.maxResults = maxResults
        }

        // An open lower bound excludes its endpoint, so skip one more row
        if (!query.bounds.contains(0)) {
            // When the bounds contain 0, no offset is set. Otherwise a lower bound of 5 gives
            // firstResult 6 if open and 5 if closed.
            if (query.bounds.lowerBoundType() == BoundType.OPEN) {
                platformQuery.firstResult = query.bounds.lowerEndpoint() + 1
            } else {
                platformQuery.firstResult = query.bounds.lowerEndpoint()
            }
        }

        return platformQuery
    }

    @JvmStatic
    fun cache(query: TypedQuery<*>) {
        query.setHint(CACHEABLE_KEY, true)
    }

    @JvmStatic
    fun cache(query: TypedQuery<*>, cacheRegion: String?) {
        query.setHint(CACHEABLE_KEY, true)
        // The query is marked cacheable even when the region is null or empty. Only the region
        // hint is skipped in that case.
        if (StringUtils.isNotEmpty(cacheRegion)) {
            query.setHint("org.hibernate.cacheRegion", cacheRegion)
        }
    }
}
