package app.crawler.queue;

import java.util.List;

import javax.jdo.JDOHelper;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;

/**
 * The JDO data store, set up from datanucleus.properties. Objects leave it detached.
 */
public class DataStore {
    private PersistenceManagerFactory factory;

    public DataStore() {
        factory = JDOHelper.getPersistenceManagerFactory("datanucleus.properties");
    }

    public PersistenceManagerFactory getPersistenceFactory() {
        return factory;
    }

    public void persist(Object entity) {
        PersistenceTransaction transaction = TransactionFactory.getInstance().begin(factory);
        try {
            transaction.getPersistenceManager().makePersistent(entity);
        } finally {
            transaction.close();
        }
    }

    /**
     * A detached copy of the object with that id, or null when there is none.
     */
    public Object load(Class<?> type, Object id) {
        PersistenceTransaction transaction = TransactionFactory.getInstance().begin(factory);
        try {
            PersistenceManager pm = transaction.getPersistenceManager();
            return pm.detachCopy(pm.getObjectById(type, id));
        } catch (JDOObjectNotFoundException e) {
            return null;
        } finally {
            transaction.close();
        }
    }

    /**
     * Stores the entity and returns what is then stored under the key.
     */
    public Object update(Class<?> type, Object key, Object entity) {
        PersistenceTransaction transaction = TransactionFactory.getInstance().begin(factory);
        try {
            PersistenceManager pm = transaction.getPersistenceManager();
            pm.makePersistent(entity);
            return pm.detachCopy(pm.getObjectById(type, key));
        } finally {
            transaction.close();
        }
    }

    /**
     * The rows of a JDOQL query, detached.
     */
    public List<?> query(String stmt) {
        PersistenceTransaction transaction = TransactionFactory.getInstance().begin(factory);
        try {
            PersistenceManager pm = transaction.getPersistenceManager();
            return (List<?>) pm.detachCopyAll((List<?>) pm.newQuery(stmt).execute());
        } finally {
            transaction.close();
        }
    }

    public int countByQuery(String stmt) {
        PersistenceTransaction transaction = TransactionFactory.getInstance().begin(factory);
        try {
            return ((List<?>) transaction.getPersistenceManager().newQuery(stmt).execute()).size();
        } finally {
            transaction.close();
        }
    }

    /**
     * The query's rows from `from` up to `to`, through the caller's manager.
     */
    public List<?> queryTasks(PersistenceManager pm, String filter, int from, int to) {
        Query query = pm.newQuery(filter);
        query.setRange(from, to);
        return (List<?>) query.execute();
    }

    /**
     * Deletes leased rows, so they leave the store.
     */
    public void releaseRows(PersistenceManager pm, List<?> rows) {
        pm.deletePersistentAll(rows);
    }
}
