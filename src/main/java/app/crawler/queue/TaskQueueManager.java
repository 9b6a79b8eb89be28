/*
 * Backs the crawler state store with App Engine task queues and an in-memory map of queue
 * configurations. Jobs become TaskOptions added to the queue named on the job, and the returned
 * task name is stored back so removeJob can delete it. The configuration map is static, shared by
 * every instance, and filled once from the first constructor's stream or left empty. recordStats,
 * addTask and removeTaskByName edit that map. Most status queries return constants, and each
 * tuning getter and setter reads or writes one int field.
 */
package app.crawler.queue;

import com.google.appengine.api.taskqueue.Queue;
import com.google.appengine.api.taskqueue.QueueFactory;
import com.google.appengine.api.taskqueue.TaskOptions;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TaskQueueManager extends AbstractQueueService implements CrawlStateStore {
    /**
     * Created only while null, so later instances reuse it and ignore their own initSource.
     */
    private static Map<String, QueueConfig> queues;
    private CrawlEnvironment context;
    private StatCounterMap pendingCounter;
    private StatCounterMap failedCounter;
    private QueueStore activeStore;
    private QueueStore defaultStore;
    private CrawlQueueSlot queueSlot;

    /**
     * Accessor pairs: maxTasks uses getTotalCount and setLimit, expiryMinutes uses getLimit and
     * setMaxTasks, and threadCount uses getThreadCount and setPoolSize.
     */
    private int maxTasks = 100;
    private int expiryMinutes = 15;
    private int threadCount = 10;
    /**
     * rateLimit uses getActiveCount and setDelay, bucketSize uses getErrorCount and setInterval,
     * maxConcurrent uses getRetryCount and setBatchSize, and delay uses getWorkerCount and
     * setWorkerCount.
     */
    private int rateLimit = -1;
    private int bucketSize = 500;
    private int maxConcurrent = 100;
    private int delay = 0;


    public TaskQueueManager(CrawlEnvironment context, InputStream initSource) {

        this.context = context;

        if (queues == null) {
            if (initSource != null) {
                queues = parseConfig(initSource);
            }else {
                queues = new HashMap<String, QueueConfig>();
            }
        }

        defaultStore = new QueueTaskService(context);
        activeStore = defaultStore;
        queueSlot = new DefaultQueueSlot(context);
        // Both counters start on the same default store; changing activeStore later does not
        // rebind pendingCounter.
        pendingCounter = new StatCounterMap(this, activeStore);
        failedCounter = new StatCounterMap(this, defaultStore);
    }

    @Override
    public CrawlQueueSlot getQueueSlot() {
        return queueSlot;
    }

    @Override
    public void setQueueSlot(CrawlQueueSlot slot) {
        this.queueSlot = slot;
    }

    /**
     * GET and PULL map directly; any other value, null included, becomes POST.
     */
    private TaskOptions.Method toHttpMethod(HttpMethod method) {
        if (HttpMethod.GET.equals(method)) {
            return TaskOptions.Method.GET;
        }
        if (HttpMethod.PULL.equals(method)) {
            return TaskOptions.Method.PULL;
        }
        return TaskOptions.Method.POST;
    }

    @Override
    public void registerJob(QueueTask2 entity) {
        // Adds a task with no payload and no payload key.
        saveJobDataNamed(entity, null, null);
    }

    @Override
    public void saveJobData(QueueTask2 entity, byte[] data) {
        saveJobDataNamed(entity, data, null);
    }

    /**
     * Adds one task to the App Engine queue named by the entity and keeps the task's name on it,
     * for removeJob; the key argument only applies when data is also given, and a key without
     * data is dropped.
     */
    @Override
    public void saveJobDataNamed(QueueTask2 entity, byte[] data, String key) {
        Queue queue = QueueFactory.getQueue(entity.getQueueName());
        TaskOptions task = TaskOptions.Builder.withUrl(entity.getUrl())
                .method(toHttpMethod(entity.getMethod()));
        if (entity.getHeaders() != null) {
            task.headers(entity.getHeaders());
        }
        if (data != null && key != null) {
            task.payload(data, key);
        }else if (data != null) {
            task.payload(data);
        }
        // The name the queue assigns on add replaces any task name already on the entity.
        entity.setTaskName(queue.add(task).getName());
    }

    @Override
    public void removeJob(QueueTask2 entity) {
        Queue queue = QueueFactory.getQueue(entity.getQueueName());
        // Needs the task name set by saveJobDataNamed and the same queue name used at add time.
        queue.deleteTask(entity.getTaskName());
    }

    @Override
    public Map<String, QueueConfig> getTaskMap() {
        return queues;
    }

    /**
     * No-op; the static configuration map is left intact.
     */
    @Override
    public void clearAll() {
    }

    @Override
    public void recordStats(String name, String rate, Integer bucketSize, Integer maxConcurrent, Integer rateLimit, Integer maxTasks, Integer leaseSeconds) {
        queues.put(name, createQueueDefinition(name, rate, bucketSize, maxConcurrent, null, null, null, true, false, false));
    }

    @Override
    public int getRunningState(QueueConfig queueConfig) {
        return 0;
    }

    /**
     * Every counter name returns the same pendingCounter instance.
     */
    @Override
    public StatCounterMap getCounter(String counterName) {
        return pendingCounter;
    }

    @Override
    public StatCounterMap getPendingCounter() {
        return pendingCounter;
    }

    @Override
    public StatCounterMap getFailedCounter() {
        return failedCounter;
    }

    public QueueStore getActiveStore() {
        return activeStore;
    }

    public void setActiveStore(QueueStore store) {
        this.activeStore = store;
    }

    public QueueStore getDefaultStore() {
        return defaultStore;
    }

    public void setDefaultStore(QueueStore store) {
        this.defaultStore = store;
    }

    @Override
    public int getTotalCount() {
        return maxTasks;
    }

    @Override
    public void setLimit(int totalCount) {
        this.maxTasks = totalCount;
    }

    /**
     * isJobActive, isJobPaused, tryLock and isRunning always return false, and getJobState always
     * returns 1, whatever the arguments.
     */
    @Override
    public boolean isJobActive(String taskKey, Long ownerId) {
        return false;
    }

    @Override
    public boolean isJobPaused(String taskKey, Long ownerId) {
        return false;
    }

    @Override
    public int getJobState(String taskKey, Long ownerId) {
        return 1;
    }

    /**
     * No-op; no per-owner state is kept here.
     */
    @Override
    public void deleteState(Long ownerId) {

    }

    @Override
    public int getLimit() {
        return expiryMinutes;
    }

    @Override
    public void setMaxTasks(int lastLimit) {
        this.expiryMinutes = lastLimit;
    }

    @Override
    public boolean tryLock(String lockName, Long ownerId) {
        return false;
    }

    /**
     * Version and pending checks go to the context's queue API, not to this store.
     */
    @Override
    public long getVersion(Long taskId) {
        return context.getQueueApi().getVersion(taskId);
    }

    @Override
    public boolean hasPending(Long taskId) {
        return context.getQueueApi().hasPending(taskId);
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public int getThreadCount() {
        return threadCount;
    }

    @Override
    public void setPoolSize(int size) {
        this.threadCount = size;
    }

    @Override
    public int getActiveCount() {
        return rateLimit;
    }

    @Override
    public void setDelay(int duration) {
        this.rateLimit = duration;
    }

    @Override
    public int getErrorCount() {
        return bucketSize;
    }

    @Override
    public void setInterval(int milliseconds) {
        this.bucketSize = milliseconds;
    }

    @Override
    public int getRetryCount() {
        return maxConcurrent;
    }

    @Override
    public void setBatchSize(int size) {
        this.maxConcurrent = size;
    }

    @Override
    public int getWorkerCount() {
        return delay;
    }

    @Override
    public void setWorkerCount(int count) {
        this.delay = count;
    }

    @Override
    public void removeTaskByName(String name) {
        queues.remove(name);
    }

    /**
     * Keyed by the config's own name, replacing any entry with that name.
     */
    @Override
    public void addTask(QueueConfig task) {
        queues.put(task.getName(), task);
    }

    /**
     * Returns null for an unknown name.
     */
    @Override
    public QueueConfig findTaskByName(String name) {
        return queues.get(name);
    }
}
