/*
 * Keeps an in-memory TaskBuffer per queue key in front of the persistent QueueStore. pushTask
 * buffers a task unless the queue must spill, in which case the task goes to the store and the
 * buffer is flagged paused to mark stored work. refillQueue leases stored tasks into a flagged
 * buffer, pollTask takes from memory, and drainQueue writes a buffer back to the store and cancels
 * its schedule. Work on a key is serialised by synchronizing on the interned key string.
 */
package app.crawler.queue;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A map of counters for the database tasks queue
 */
public class StatCounterMap {
    private static final Log log = LogFactory.getLog(StatCounterMap.class);
    /**
     * Task queue tasks  实际存储在这里
     */
    private Map<String, TaskBuffer> entries = new ConcurrentHashMap<>();
    /**
     * Task queue in-memory cache size
     */
    private int bucketSize = 10;
    /**
     * Is this task queue paused
     */
    private boolean paused = false;

    private CrawlStateStore stateStore;
    private QueueStore service;
    /**
     * Once set by shutdown it is never cleared: pollTask and refillQueue then return early, and
     * pushTask sends every task to the store.
     */
    private boolean shuttingDown = false;

    private Interner<String> keyInterner = Interners.newWeakInterner();

    /**
     * Init task queue counter
     */
    public StatCounterMap(CrawlStateStore stateStore, QueueStore service) {
        this.stateStore = stateStore;
        this.service = service;

        // The buffer limit comes from the state store's total count, so a count of 0 sends every
        // pushed task to the store.
        this.bucketSize = stateStore.getTotalCount();//拉取几个就有几个在mem
        this.paused = service.isPaused();
    }

    /**
     * Restore the persistent queue
     */
    public void restoreQueues() {
        Map<String, QueueConfig> persistents = stateStore.getTaskMap();
        Iterator<String> keyIt = persistents.keySet().iterator();
        while (keyIt.hasNext()) {
            String key = keyIt.next();
            QueueConfig entry = persistents.get(key);
            stateStore.isJobPaused(entry.getQueueName(), entry.getVersion());
        }
    }

    public void shutdown() {
        this.shuttingDown = true;
        log.info("Shutting down task queue.");
        // With no buffers there is nothing to drain, and the final availability call is skipped as
        // well.
        if (entries == null || entries.isEmpty()) {
            return;
        }
        // drainQueue removes keys while this loop runs; the concurrent map's weakly consistent
        // iterator does not throw ConcurrentModificationException.
        Iterator<String> it = entries.keySet().iterator();
        while (it.hasNext()) {
            String queueName = it.next();
            QueueConfig entry = stateStore.findTaskByName(queueName);
            if (entry != null) {
                drainQueue(entry);
            }
        }
        service.isAvailable();
    }

    /**
     * Flush out the contents of the queue
     */
    public void drainQueue(QueueConfig entry) {
        String key = entry.getQueueKey();
        synchronized (keyInterner.intern(key)) {
            if (!entry.isPersistent()) {
                stateStore.removeTaskByName(key);
            }

            // The buffer is removed before its tasks are written out, so a later getOrCreateEntry
            // builds a fresh one, paused when the store holds these tasks.
            TaskBuffer counter = entries.remove(key);//移除
            if ((counter != null) && (counter.size() > 0)) {
                // Polls until the buffer is empty, moving every remaining task to the store under
                // the buffer's label.
                for (; ; ) {
                    Task task = counter.poll();
                    if (task == null) break;
                    service.enqueue(key, counter.getLabel(), task);
                }
            }
            QueueScheduler.getInstance(stateStore).cancelTask(key);
        }
    }

    /**
     * Refill the in-memory queue with up to the given number of stored tasks
     */
    public void refillQueue(QueueConfig entry, int size) {
        String key = entry.getQueueKey();
        synchronized (keyInterner.intern(key)) {
            QueueConfig queue = stateStore.findTaskByName(key);

            // Transient queues are never refilled from the store.
            if ((shuttingDown) || (queue == null) || (queue.isTransient())) return;
            TaskBuffer counter = getOrCreateEntry(queue);
            // Refill runs only when stored tasks may exist: either this map or the key's buffer is
            // flagged paused.
            if ((!this.paused) && (!counter.isPaused())) return;
            List<Task> tasks = this.service.leaseTasks(key, queue.getQueueName(), size, 1000L);
            // An empty lease clears the buffer's flag, so later refills skip the store until
            // pushTask spills again.
            if ((tasks == null) || (tasks.isEmpty())) {
                counter.setPaused(false);
            } else {
                counter.addAll(tasks);
            }
        }
    }

    public Task pollTask(QueueConfig entry) {
        Task task = null;

        String key = entry.getQueueKey();
        synchronized (keyInterner.intern(key)) {
            QueueConfig queue = stateStore.findTaskByName(key);


            if ((this.shuttingDown) || (queue == null) || (queue.isTransient())) {
                return null;
            }

            TaskBuffer counter = getOrCreateEntry(queue);
            task = counter.poll();
        }

        return task;
    }

    public void pushTask(QueueConfig entry, Task task) {
        String key = entry.getQueueKey();
        synchronized (keyInterner.intern(key)) {
            TaskBuffer counter = getOrCreateEntry(entry);
            // The size check is strict, so a buffer can reach bucketSize + 1: with bucketSize 10,
            // size 10 still buffers the task (giving 11), and size 11 sends it to the store.
            if ((this.shuttingDown) || (entry.isTransient()) || (this.paused) || (this.bucketSize == 0) || (counter.size() > this.bucketSize)) {
                this.service.enqueue(key, entry.getQueueName(), task);
                counter.setPaused(true);
            } else {
                counter.enqueue(task);
            }
            // Every non-transient push, buffered or stored, asks the scheduler to schedule the
            // queue.
            if ((!this.shuttingDown) && (!entry.isTransient()))
                QueueScheduler.getInstance(this.stateStore).scheduleTask(entry);
        }
    }

    /**
     * How many tasks has been scheduled in our in-memory store for this queue
     */
    public int countTasks(QueueConfig entry) {
        // The null check matters because drainQueue can remove the buffer between creation and
        // lookup.
        TaskBuffer counter = getOrCreateEntry(entry);
        if (counter != null) {
            return counter.size();
        }
        return 0;
    }

    /**
     * Does this queue have any pending tasks?
     */
    public boolean hasPendingTasks(QueueConfig entry) {
        TaskBuffer counter = getOrCreateEntry(entry);
        if ((counter != null) && (counter.size() > 0)) {
            return true;
        }
        // An empty buffer falls back to counting stored rows.
        return service.hasTasks(entry.getQueueKey());
    }

    private TaskBuffer getOrCreateEntry(QueueConfig config) {
        String key = config.getQueueKey();
        if (!entries.containsKey(key)) {
            // Double-checked creation under the key lock, so concurrent callers create one buffer.
            // A new buffer starts paused if the store already holds tasks for the key, so the
            // first refill loads them.
            synchronized (keyInterner.intern(key)) {
                if (!entries.containsKey(key)) {
                    TaskBuffer counter = new TaskBuffer();
                    counter.setPaused(service.hasTasks(key));
                    counter.setLabel(config.getQueueName());
                    entries.put(key, counter);
                }
            }
        }
        return entries.get(key);
    }

    public QueueStore getService() {
        return service;
    }
}
