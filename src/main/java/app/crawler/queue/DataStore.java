package app.crawler.queue;

import java.util.List;
import java.util.function.Function;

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
        // Reads the named properties resource once; every manager comes from this factory.
        factory = JDOHelper.getPersistenceManagerFactory("datanucleus.properties");
    }

    public PersistenceManagerFactory getPersistenceFactory() {
        return factory;
    }

    public void persist(Object entity) {
        // Committed when the transaction closes, not when makePersistent returns.
        inTransaction(pm -> pm.makePersistent(entity));
    }

    /**
     * A detached copy of the object with that id, or null when there is none.
     */
    public Object load(Class<?> type, Object id) {
        return inTransaction(pm -> {
            try {
                // Detached so the copy stays readable after the manager closes.
                return pm.detachCopy(pm.getObjectById(type, id));
            } catch (JDOObjectNotFoundException e) {
                return null;
            }
        });
    }

    /**
     * Stores the entity and returns what is then stored under the key.
     */
    public Object update(Class<?> type, Object key, Object entity) {
        return inTransaction(pm -> {
            pm.makePersistent(entity);
            // Read again by key, so the caller gets the state as stored, detached.
            return pm.detachCopy(pm.getObjectById(type, key));
        });
    }

    public void delete(Class<?> type, Object id) {
        inTransaction(pm -> {
            // Unlike load, an unknown id throws JDOObjectNotFoundException here.
            pm.deletePersistent(pm.getObjectById(type, id));
            return null;
        });
    }

    /**
     * The rows of a JDOQL query, detached.
     */
    public List<?> query(String stmt) {
        // Detached before the manager closes, since the raw result list is not usable after that.
        return inTransaction(pm -> (List<?>) pm.detachCopyAll((List<?>) pm.newQuery(stmt).execute()));
    }

    public int countByQuery(String stmt) {
        // Counts by loading every matching row.
        return inTransaction(pm -> ((List<?>) pm.newQuery(stmt).execute()).size());
    }

    /**
     * The query's rows from `from` up to `to`, through the caller's manager.
     */
    public List<?> queryTasks(PersistenceManager pm, String filter, int from, int to) {
        Query query = pm.newQuery(filter);
        // from is inclusive and to is exclusive: 0 and 10 give the first ten rows.
        query.setRange(from, to);
        return (List<?>) query.execute();
    }

    /**
     * Deletes leased rows, so they leave the store.
     */
    public void releaseRows(PersistenceManager pm, List<?> rows) {
        // Deletes through the caller's manager, so the deletion commits with the caller's
        // transaction.
        pm.deletePersistentAll(rows);
    }

    private <T> T inTransaction(Function<PersistenceManager, T> work) {
        // Each call gets its own manager and transaction, so two calls never share a commit.
        PersistenceTransaction transaction = TransactionFactory.getInstance().begin(factory);
        try {
            return work.apply(transaction.getPersistenceManager());
        } finally {
            transaction.close();
        }
    }
}
