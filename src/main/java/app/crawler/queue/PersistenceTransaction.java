package app.crawler.queue;

import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;

/**
 * A persistence manager with its transaction begun; close commits it.
 */
public class PersistenceTransaction {
    private PersistenceManager pm;

    public PersistenceTransaction(PersistenceManager pm) {
        this.pm = pm;
    }

    public PersistenceManager getPersistenceManager() {
        return pm;
    }

    /**
     * Commits what is still active, then closes the manager. A failed commit is rolled back.
     */
    public void close() {
        Transaction tx = pm.currentTransaction();
        try {
            if (tx.isActive()) {
                // A transaction the work already ended is left as it is.
                tx.commit();
            }
        } finally {
            // Still active only when commit threw, so a failed commit is rolled back before the
            // manager closes.
            if (tx.isActive()) {
                tx.rollback();
            }
            pm.close();
        }
    }
}
