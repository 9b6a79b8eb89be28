/*
 * Declares the queue state a crawler keeps: the current queue slot, the queue definitions by name,
 * named counters, limits and pool sizes, and the jobs sent to and removed from the App Engine task
 * queue. The only implementation built in the shown code is the TaskQueueManager that
 * CrawlEnvironment creates.
 */
package app.crawler.queue;

import java.util.Map;

/**
 * The crawler's queue state: the queue definitions, their counters and the jobs sent to the App
 * Engine task queue.
 */
public interface CrawlStateStore {

    CrawlQueueSlot getQueueSlot();

    void setQueueSlot(CrawlQueueSlot slot);

    /**
     * In the tests, a registered job becomes a task in the App Engine queue its QueueTask2 names.
     * A name missing from queue.xml ends in IllegalStateException.
     */
    void registerJob(QueueTask2 entity);

    void saveJobData(QueueTask2 entity, byte[] data);

    /**
     * In the tests, the key comes through as the task's content-type header, and null data still
     * adds a task with an empty body.
     */
    void saveJobDataNamed(QueueTask2 entity, byte[] data, String key);

    /**
     * In the tests, this removes only the given job's task and leaves other tasks of the same
     * queue in place.
     */
    void removeJob(QueueTask2 entity);

    Map<String, QueueConfig> getTaskMap();

    void clearAll();

    void recordStats(String name, String rate, Integer bucketSize, Integer maxConcurrent, Integer rateLimit, Integer maxTasks, Integer leaseSeconds);

    int getRunningState(QueueConfig queueConfig);

    StatCounterMap getCounter(String counterName);

    StatCounterMap getPendingCounter();

    StatCounterMap getFailedCounter();

    int getTotalCount();

    void setLimit(int totalCount);

    boolean isJobActive(String taskKey, Long ownerId);

    boolean isJobPaused(String taskKey, Long ownerId);

    int getJobState(String taskKey, Long ownerId);

    void deleteState(Long ownerId);

    int getLimit();

    void setMaxTasks(int lastLimit);

    boolean tryLock(String lockName, Long ownerId);

    long getVersion(Long taskId);

    boolean hasPending(Long taskId);

    boolean isRunning();

    int getThreadCount();

    void setPoolSize(int size);

    int getActiveCount();

    void setDelay(int duration);

    int getErrorCount();

    void setInterval(int milliseconds);

    int getRetryCount();

    void setBatchSize(int size);

    int getWorkerCount();

    void setWorkerCount(int count);

    void removeTaskByName(String name);

    void addTask(QueueConfig task);

    QueueConfig findTaskByName(String name);
}
