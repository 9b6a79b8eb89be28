package app.crawler.queue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The executors the queues run their tasks on, within one budget of threads.
 */
public class ExecutorHolder<E extends ThreadPoolExecutor> {
    private int threadCount;
    private Set<E> executors = ConcurrentHashMap.newKeySet();

    public ExecutorHolder(int threadCount) {
        this.threadCount = threadCount;
    }

    /**
     * A new executor with the queue's max concurrent requests threads (1 when absent), at most
     * what the budget has left; with nothing left the queue can't run.
     */
    @SuppressWarnings("unchecked")
    public synchronized E getExecutor(QueueConfig config) {
        // The budget in use is the sum of every held executor's maximum pool size. Released
        // executors stop counting even while their queued tasks finish.
        int threadsInUse = executors.stream().mapToInt(ThreadPoolExecutor::getMaximumPoolSize).sum();
        int left = threadCount - threadsInUse;
        if (left <= 0) {
            throw new TaskQueueException("no threads left for queue '" + config.getQueueKey() + "', " + threadsInUse + " of " + threadCount + " in use");
        }
        Integer wanted = config.getMaxConcurrentRequests();
        // With a budget of 8, 6 threads in use and a queue wanting 4, the queue gets 2.
        int threads = Math.min(wanted != null ? wanted : 1, left);
        // Core equals max and the work queue is unbounded, so extra tasks wait instead of adding
        // threads.
        E executor = (E) new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        executors.add(executor);
        return executor;
    }

    /**
     * Shuts the executor down and gives its threads back to the budget.
     */
    public synchronized void release(QueueConfig config, E executor) {
        // shutdown lets queued tasks finish, while reset's shutdownNow interrupts them.
        executor.shutdown();
        executors.remove(executor);
    }

    public synchronized void reset() {
        for (E executor : executors) {
            executor.shutdownNow();
        }
        executors.clear();
    }

    public ExecutorHolder<E> getPool() {
        return this;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        // Only later getExecutor calls see the new budget; existing executors keep their size.
        this.threadCount = threadCount;
    }

    public int getExecutorCount() {
        return executors.size();
    }
}
