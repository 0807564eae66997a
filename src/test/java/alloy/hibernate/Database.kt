/*
 * Sets up the shared test database: a Person entity with an optional boss, and one session factory
 * whose first use creates the schema and stores ten people in a single transaction.
 */
package alloy.hibernate

import bessemer.cornerstone.memento.Identifiable

import org.hibernate.SessionFactory
import org.hibernate.cfg.Configuration

import javax.persistence.Entity
import javax.persistence.EntityManager
import javax.persistence.Id
import javax.persistence.ManyToOne

@Entity
class Person(
    @Id override var id: Long = 0,
    var name: String = "",
    var age: Int = 0,
    @ManyToOne var boss: Person? = null
) : Identifiable {
    override fun toString() = "Person(id=$id, name=$name, age=$age)"
}

/**
 * An H2 database in memory, reached through Hibernate, holding people 1 to 10 aged 21 to 30:
 * person 1 is the boss of 2 to 5, person 2 of 6 to 10.
 */
object Database {
    /**
     * lazy, so seeding runs once, on first access through factory or entityManager(); statistics
     * are on for the query counts in LexiconTest.
     */
    val factory: SessionFactory by lazy {
        val factory = Configuration().addAnnotatedClass(Person::class.java)
            .setProperty("hibernate.connection.url", "jdbc:h2:mem:alloy;DB_CLOSE_DELAY=-1")
            .setProperty("hibernate.hbm2ddl.auto", "create-drop")
            .setProperty("hibernate.generate_statistics", "true")
            .buildSessionFactory()
        val entityManager = factory.createEntityManager()
        entityManager.transaction.begin()
        val people = (1L..10L).map { Person(it, "person$it", 20 + it.toInt()) }
        // Bosses are linked before anything is persisted, so each person is stored with its boss
        // in the same commit.
        people.forEach { it.boss = if (it.id > 5) people[1] else if (it.id > 1) people[0] else null }
        people.forEach { entityManager.persist(it) }
        entityManager.transaction.commit()
        entityManager.close()
        factory
    }

    fun entityManager(): EntityManager = factory.createEntityManager()
}
