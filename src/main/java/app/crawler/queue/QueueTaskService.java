/*
 * Persists queued tasks through the data store behind QueueStore2 and reads them back in batches.
 * enqueue wraps each Task in a new QueueTaskTable row carrying its creation time, label and queue
 * key, and enqueueAll repeats that for each task. hasTasks counts the rows for a key. leaseTasks
 * loads up to maxTasks rows inside a transaction, copies out their tasks and passes the rows to
 * releaseRows. isPaused and setPaused only read and write a field that nothing else here consults.
 */
package app.crawler.queue;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import com.soso.common.jdo.model.QueueTaskTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jdo.FetchGroup;
import javax.jdo.PersistenceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task queue service, used to store persistent tasks
 */
public class QueueTaskService implements QueueStore {
    private static final Log log = LogFactory.getLog(QueueTaskService.class);

    private QueueStore2 store;
    private boolean paused = false;

    /**
     * A weak interner returns one canonical String per equal key, so synchronizing on it
     * serialises leaseTasks for the same key inside this instance while other keys proceed in
     * parallel.
     */
    private Interner<String> keyInterner = Interners.newWeakInterner();

    public QueueTaskService(QueueStore2 store) {
        this.store = store;
    }

    @Override
    public void enqueue(String queueKey, String label, Task task) {
        QueueTaskTable taskTable = new QueueTaskTable();
        taskTable.setCreateDate(new Date());
        taskTable.setQueueTask(task);
        taskTable.setQueueName(label);
        taskTable.setQueueKey(queueKey);
        store.getDataStore().persist(taskTable);
    }

    @Override
    public void enqueueAll(String queueKey, String label, List<Task> tasks) {
        for (Task task : tasks) {
            enqueue(queueKey, label, task);
        }
    }

    @Override
    public boolean hasTasks(String queueKey) {
        String filter = "select from " + QueueTaskTable.class.getName() +
                " where queueKey=='" + queueKey + "'";
        // The row count comes from the data store, so tasks held in any in-memory buffer are not
        // included.
        int count = store.getDataStore().countByQuery(filter);
        if (count > 0) {
            return true;
        }
        return false;
    }

    @Override
    public List<Task> leaseTasks(String queueKey, String label, int maxTasks, long leaseMillis) {
        List<Task> tasks = null;
        synchronized (keyInterner.intern(queueKey)) {

            String filter = "select from " + QueueTaskTable.class.getName() +
                    " where queueKey=='" + queueKey + "'";

            List<QueueTaskTable> rows = null;
            // Query, copy and release run inside one transaction, which the finally block closes
            // on every path, including the early null return.
            PersistenceTransaction transaction = TransactionFactory.getInstance().begin(store.getDataStore().getPersistenceFactory());
            PersistenceManager pm = transaction.getPersistenceManager();
            try {
                // Adding queueTask to the serializedField fetch group makes the query load the
                // task payload, so getQueueTask works on the rows returned.
                FetchGroup fetchGroup = pm.getFetchGroup(QueueTaskTable.class, "serializedField");
                fetchGroup.addMember("queueTask");
                pm.getFetchPlan().addGroup("serializedField");
                // Reads at most `maxTasks` rows, starting from the first.
                rows = (List<QueueTaskTable>) store.getDataStore().queryTasks(pm, filter, 0, maxTasks);
                if (rows == null || rows.isEmpty()) {
                    // No rows yields null rather than an empty list, so callers must check for
                    // null.
                    return null;
                }
                if (rows.size() > 0) {
                    tasks = new ArrayList<>();
                    for (QueueTaskTable row : rows) {
                        tasks.add(row.getQueueTask());
                    }
                    // Rows are handed to releaseRows only after their tasks have been copied out.
                    store.getDataStore().releaseRows(pm, rows);
                }
            } finally {
                transaction.close();
            }
        }
        return tasks;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void setPaused(boolean pause) {
        this.paused = pause;
    }

    @Override
    public boolean isAvailable() {
        // Always reports availability; the result does not depend on the store's state.
        return true;
    }
}
