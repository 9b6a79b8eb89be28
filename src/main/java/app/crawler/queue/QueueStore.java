package app.crawler.queue;

import java.util.List;

/**
 * Where queue tasks that don't stay in memory are kept.
 */
public interface QueueStore {

    void enqueue(String queueKey, String label, Task task);

    void enqueueAll(String queueKey, String label, List<Task> tasks);

    boolean hasTasks(String queueKey);

    /**
     * Takes up to the given number of tasks of the queue out of the store.
     */
    List<Task> leaseTasks(String queueKey, String label, int maxTasks, long leaseMillis);

    boolean isPaused();

    void setPaused(boolean pause);

    boolean isAvailable();
}
