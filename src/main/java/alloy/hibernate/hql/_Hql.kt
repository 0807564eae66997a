/*
 * Builds StructuredQuery objects from an entity class plus a select expression or alias, runs them
 * against a JPA EntityManager through HibernateQueryUtils, and wraps them into lexicons and
 * repositories. buildResolver adapts an EntityManager into a QueryResolver that calls getResults.
 * buildLexicon puts the query, that resolver and memento metadata into a QueryIndexContext, then a
 * QueryLexicon with two key-set pagination strategies. buildDao chains selectFrom, buildLexicon
 * and the resolver, using the alias "entity" and the key "entity.id". The KClass overloads unwrap
 * to the @JvmStatic Class overloads, which Java code can call directly on _Hql.
 */
package alloy.hibernate.hql

import alloy.hibernate.query.QueryFragment
import alloy.hibernate.query.QueryIndexContext
import alloy.hibernate.query.QueryJoin
import alloy.hibernate.query.QueryLexicon
import alloy.hibernate.query.QueryResolver
import alloy.hibernate.query.QuerySelect
import alloy.hibernate.query.StructuredQuery
import alloy.hibernate.repository.Repository
import alloy.hibernate.util.HibernateQueryUtils

import bessemer.cornerstone.data.pagination.KeySetPaginationStrategy
import bessemer.cornerstone.data.pagination.PaginationAttributes
import bessemer.cornerstone.expression.ExpressionField
import bessemer.cornerstone.function._Functions
import bessemer.cornerstone.memento.Identifiable
import bessemer.cornerstone.memento.MementoMetadata

import java.util.stream.Stream

import javax.persistence.EntityManager

import kotlin.reflect.KClass

object _Hql {

    /**
     * Each KClass overload only takes type.java and delegates, so any behavior change belongs in
     * the Class overload.
     */
    fun <T : Any> select(type: KClass<T>, expression: ExpressionField): StructuredQuery<T> =
            select(type.java, expression)

    /**
     * Only the expression's field, converted with toString, becomes the select clause.
     */
    @JvmStatic
    fun <T> select(type: Class<T>, expression: ExpressionField): StructuredQuery<T> =
            StructuredQuery(QuerySelect(type, expression.field.toString()))

    fun <T : Any> select(type: KClass<T>, expression: String): StructuredQuery<T> =
            select(type.java, expression)


    @JvmStatic
    fun <T> select(type: Class<T>, expression: String): StructuredQuery<T> =
            StructuredQuery(QuerySelect(type, expression))

    fun <T : Any> selectFrom(type: KClass<T>, alias: String): StructuredQuery<T> =
            selectFrom(type.java, alias)

    /**
     * The alias is both the selected expression and the join alias, so selectFrom(User::class,
     * "u") selects u from User joined as u.
     */
    @JvmStatic
    fun <T : Any> selectFrom(type: Class<T>, alias: String): StructuredQuery<T> =
            StructuredQuery(QuerySelect(type, alias))
                    .join(type, alias)
                    .simple()

    /**
     * The join names the entity by its fully qualified Class.name, not the simple class name.
     */
    @JvmStatic
    fun fragment(type: Class<out Any>, alias: String): QueryFragment =
            QueryFragment().join(QueryJoin(type.name, alias))

    /**
     * The platform query is built the same way here and in getResult; only the list versus single
     * nullable result differs.
     */
    @JvmStatic
    fun <T> getResults(query: StructuredQuery<T>, entityManager: EntityManager): List<T> =
            HibernateQueryUtils.getResults(HibernateQueryUtils.buildPlatformQuery(query, entityManager))

    @JvmStatic
    fun <T> getResult(query: StructuredQuery<T>, entityManager: EntityManager): T? =
            HibernateQueryUtils.getResult(HibernateQueryUtils.buildPlatformQuery(query, entityManager))

    /**
     * The memento metadata comes from the query's selected type and the given field, and the
     * resolver comes from the entity manager, so callers supply only the query and the key field.
     */
    fun <T : Identifiable> buildLexicon(
            entityManager: EntityManager,
            query: StructuredQuery<T>,
            mementoField: ExpressionField,
            paginationAttributes: PaginationAttributes = PaginationAttributes()
    ): QueryLexicon<Long, T> =
            buildLexicon(QueryIndexContext(
                    query,
                    buildResolver(entityManager),
                    MementoMetadata.of(query.select.type, mementoField)
            ), paginationAttributes)

    /**
     * The second strategy copies the context's memento type and field but uses identity as its
     * mementizer, so there a memento is its own key.
     */
    fun <N, T> buildLexicon(
            context: QueryIndexContext<N, T>,
            paginationAttributes: PaginationAttributes = PaginationAttributes()
    ): QueryLexicon<N, T> =
            QueryLexicon(
                    context,
                    KeySetPaginationStrategy(paginationAttributes, context.mementoMetadata),
                    KeySetPaginationStrategy(
                            paginationAttributes,
                            MementoMetadata(
                                    _Functions::identity,
                                    context.mementoMetadata.mementoType,
                                    context.mementoMetadata.mementoType,
                                    context.mementoMetadata.mementoField
                            )
                    )
            )

    fun <T : Identifiable> buildDao(entityManager: EntityManager, clazz: KClass<T>): Repository<T, Long> =
            buildDao(entityManager, clazz.java)

    /**
     * Reads the entities of clazz by id through a lexicon over all of them.
     */
    fun <T : Identifiable> buildDao(entityManager: EntityManager, clazz: Class<T>): Repository<T, Long> {
        // The field "entity.id" only resolves because selectFrom uses the same "entity" alias, so
        // the two strings must change together.
        val lexicon = buildLexicon(entityManager, selectFrom(clazz, "entity"), ExpressionField("entity.id"))
        return object : Repository<T, Long> {
            // Every member delegates to the one lexicon built when buildDao is called.
            override fun findEach(mementos: Stream<Long>) = lexicon.findEach(mementos)

            override fun keys() = lexicon.keys()

            override fun entries() = lexicon.entries()
        }
    }

    /**
     * The resolver captures the entity manager, and every resolve call runs getResults through it.
     */
    fun buildResolver(entityManager: EntityManager): QueryResolver =
            object : QueryResolver {
                override fun <T> resolve(query: StructuredQuery<T>): List<T> =
                        getResults(query, entityManager)
            }
}
