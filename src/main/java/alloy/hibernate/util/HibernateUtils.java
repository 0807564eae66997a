/*
 * Applies Hibernate cache and flush modes through a JPA EntityManager by unwrapping it to the
 * Hibernate Session. The cache mode is also copied onto the JPA retrieve and store properties so
 * both APIs agree.
 */
package alloy.hibernate.util;

import javax.persistence.CacheRetrieveMode;
import javax.persistence.CacheStoreMode;
import javax.persistence.EntityManager;

import org.hibernate.CacheMode;
import org.hibernate.FlushMode;
import org.hibernate.Session;

public class HibernateUtils {

    public static void setCacheMode(EntityManager entityManager, CacheMode cacheMode) {
        Session session = entityManager.unwrap(Session.class);
        session.setCacheMode(cacheMode);

        if (cacheMode.isGetEnabled()){
            entityManager.setProperty("javax.persistence.cache.retrieveMode",CacheRetrieveMode.USE);
        } else {
            entityManager.setProperty("javax.persistence.cache.retrieveMode",CacheRetrieveMode.BYPASS);
        }

        if (cacheMode.isPutEnabled()){
            // A put-enabled mode writes to the cache. REFRESH also overwrites entries already
            // cached, so, since it does not read, it ends as retrieve BYPASS and store REFRESH.
            if (CacheMode.REFRESH.equals(cacheMode)){
                entityManager.setProperty("javax.persistence.cache.storeMode",CacheStoreMode.REFRESH);
            } else {
                entityManager.setProperty("javax.persistence.cache.storeMode",CacheStoreMode.USE);
            }
        } else {
            entityManager.setProperty("javax.persistence.cache.storeMode",CacheStoreMode.BYPASS);
        }
    }

    /**
     * Only the Session is changed here; no JPA property is set.
     */
    public static void setFlushMode(EntityManager entityManager, FlushMode flushMode) {
        Session session = entityManager.unwrap(Session.class);
        session.setFlushMode(flushMode);
    }

}
