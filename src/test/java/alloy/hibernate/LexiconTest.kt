/*
 * Checks lexicons built over the people query: keys and entries are read page by page with key-set
 * paging, and lookups by memento run in groups. Hibernate statistics from the shared factory count
 * queries and entity loads. The expected counts therefore depend on page size and on how many rows
 * each page returns.
 */
package alloy.hibernate

import alloy.hibernate.hql._Hql

import bessemer.cornerstone.data.pagination.PaginationAttributes
import bessemer.cornerstone.domain.Ordering
import bessemer.cornerstone.expression.ExpressionField
import bessemer.cornerstone.expression.OperationType
import bessemer.cornerstone.expression._Expressions
import bessemer.cornerstone.memento.MementoMetadata

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import java.util.stream.Collectors
import java.util.stream.Stream

class LexiconTest {
    private val id = ExpressionField("p.id")
    private val people = _Hql.selectFrom(Person::class.java, "p")
    private val entityManager = Database.entityManager()
    private val statistics = Database.factory.statistics

    /** The queries that block runs, and what it returns. */
    private fun <R> counting(block: () -> Stream<R>): Pair<Long, List<R>> {
        // The statistics belong to the whole factory, so only the difference across the block
        // counts. The stream is collected inside so its lazy queries run before the second
        // reading.
        val before = statistics.queryExecutionCount
        val result = block().collect(Collectors.toList())
        return statistics.queryExecutionCount - before to result
    }

    @Test
    fun `a lexicon pages its keys and entries and finds entities by memento`() {
        val lexicon = _Hql.buildLexicon(entityManager, people, id, PaginationAttributes(3))

        val loaded = statistics.entityLoadCount
        // Ten keys in pages of three give four pages (1-3, 4-6, 7-9, 10), plus one query that
        // comes back empty: five.
        assertEquals(5L to (1L..10L).toList(), counting { lexicon.keys().stream() })
        // The entity load count is unchanged, so reading keys selects the key field without
        // loading Person entities.
        assertEquals(loaded, statistics.entityLoadCount)
        val (entryQueries, entries) = counting { lexicon.entries().stream() }
        assertEquals(5L, entryQueries)
        assertEquals((1L..10L).map { it to it }, entries.map { it.first to it.second.id })

        val (findQueries, found) = counting { lexicon.findEach(Stream.of(1L, 2L, 3L, 4L, 99L, 6L, 7L)) }
        // Seven mementos take three queries, as groups of three would; 99 has no row and so no
        // pair.
        assertEquals(3L, findQueries)
        // Sorted, because only which pairs are found is checked here, not their order.
        assertEquals(listOf(1L, 2L, 3L, 4L, 6L, 7L), found.map { it.first }.sorted())
        assertEquals(found.map { it.first }, found.map { it.second.id })
    }

    @Test
    fun `another query keeps the paging, honours its where clause and walks a descending key backwards`() {
        val lexicon = _Hql.buildLexicon(entityManager, people, id, PaginationAttributes(3))
            .withQuery(people.where(_Expressions.operation(id, OperationType.LESS_THAN_EQUALS, 7L)).order(listOf(Ordering.descending(id))))

        // Keys 7 down to 1 in threes give 7-5, 4-2 and 1, then an empty page: four queries. Each
        // next key lies below the last, following the descending ordering.
        assertEquals(4L to (7L downTo 1L).toList(), counting { lexicon.keys().stream() })
        assertEquals((7L downTo 1L).toList(), lexicon.entries().stream().map { it.second.id }.collect(Collectors.toList()))
        val empty = lexicon.withQuery(people.where(_Expressions.operation(id, OperationType.GREATER_THAN, 10L)))
        // Even an empty result costs the one query that finds the first page empty.
        assertEquals(1L to listOf<Long>(), counting { empty.keys().stream() })
    }

    @Test
    fun `another memento keys the lexicon and pages its own keys`() {
        // The mementizer reads the name, so keys are strings and paging follows p.name.
        val byName = MementoMetadata({ it: Person -> it.name }, Person::class.java, String::class.java, ExpressionField("p.name"))
        val lexicon = _Hql.buildLexicon(entityManager, people, id, PaginationAttributes(4)).withMemento(byName)

        val loaded = statistics.entityLoadCount
        // Sorted as strings, so person10 comes right after person1.
        assertEquals((1..10).map { "person$it" }.sorted(), lexicon.keys().stream().collect(Collectors.toList()))
        assertEquals(loaded, statistics.entityLoadCount)
        assertEquals(listOf("person3" to 3L), lexicon.findEach(Stream.of("person3", "nobody")).map { it.first to it.second.id }.collect(Collectors.toList()))
    }

    @Test
    fun `a repository reads entities by id`() {
        val repository = _Hql.buildDao(entityManager, Person::class)

        // 99 has no row, so only person 2 comes back.
        assertEquals(listOf(2L to "person2"), repository.findEach(Stream.of(2L, 99L)).map { it.first to it.second.name }.collect(Collectors.toList()))
        assertEquals((1L..10L).toList(), repository.keys().stream().collect(Collectors.toList()))
    }
}
