package app.crawler.queue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs each pushed queue every rate period seconds, one scheduler per state store.
 */
public class QueueScheduler {
    /**
     * One scheduler per store for the life of the class; entries are never removed.
     */
    private static Map<CrawlStateStore, QueueScheduler> instances = new ConcurrentHashMap<>();

    private CrawlStateStore store;
    private ExecutorHolder<ThreadPoolExecutor> executors;
    private ScheduledThreadPoolExecutor timer;
    private Map<String, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<>();

    private QueueScheduler(CrawlStateStore store) {
        this.store = store;
        // The thread budget is read once, when the scheduler is first made for the store.
        this.executors = new ExecutorHolder<>(store.getThreadCount());
        this.timer = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "queue-scheduler");
            // Daemon threads, so scheduled queues never keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        });
    }

    public static QueueScheduler getInstance(CrawlStateStore store) {
        return instances.computeIfAbsent(store, QueueScheduler::new);
    }

    /**
     * Schedules the queue once, until it is cancelled. Each scheduled queue has a thread of its
     * own, so one queue's long run does not hold up another's.
     */
    public synchronized void scheduleTask(QueueConfig config) {
        String key = config.getQueueKey();
        // A queue already scheduled is left as it is; a new rate takes effect only after
        // cancelTask.
        if (scheduled.containsKey(key)) {
            return;
        }
        // One core thread per scheduled queue; cancelling does not shrink the pool.
        timer.setCorePoolSize(scheduled.size() + 1);
        int period = config.getRatePeriod();
        scheduled.put(key, timer.scheduleAtFixedRate(new TaskRunner(store, executors, config), period, period, TimeUnit.SECONDS));
    }

    public synchronized void cancelTask(String key) {
        ScheduledFuture<?> future = scheduled.remove(key);
        if (future != null) {
            // false lets a run in progress finish.
            future.cancel(false);
        }
    }
}
