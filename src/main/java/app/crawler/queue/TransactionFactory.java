package app.crawler.queue;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

/**
 * Opens data store transactions.
 */
public class TransactionFactory {
    private static final TransactionFactory instance = new TransactionFactory();

    public static TransactionFactory getInstance() {
        return instance;
    }

    /**
     * A new persistence manager of the factory, with its transaction begun.
     */
    public PersistenceTransaction begin(PersistenceManagerFactory factory) {
        PersistenceManager pm = factory.getPersistenceManager();
        // Begun here, so every caller must close the returned transaction to commit it and free
        // the manager.
        pm.currentTransaction().begin();
        return new PersistenceTransaction(pm);
    }
}
