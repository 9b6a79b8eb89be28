/*
 * Runs one scan of a queue. It takes the queue's executor, refills the in-memory buffer up to the
 * bucket size, and submits each buffered task. It then waits for the tasks and for the executor to
 * go idle before releasing it. If nothing was submitted, state is pending and no tasks remain in
 * memory or store, it may delete state and drain the queue. Otherwise it stamps lastRun.
 */
package app.crawler.queue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task queue scanner
 */
public final class TaskRunner implements Runnable {
    private static final Log log = LogFactory.getLog(TaskRunner.class);

    private CrawlStateStore stateStore;
    private QueueConfig queueDefinition;
    private ExecutorHolder<ThreadPoolExecutor> executors;

    public TaskRunner(CrawlStateStore stateStore, ExecutorHolder<ThreadPoolExecutor> executors, QueueConfig queueDefinition) {
        this.queueDefinition = queueDefinition;
        this.stateStore = stateStore;
        this.executors = executors;
    }

    @Override
    public void run() {
        try {
            ThreadPoolExecutor exec = this.executors.getExecutor(this.queueDefinition);

            boolean idle = true;
            boolean restart = false;

            StatCounterMap counter = stateStore.getCounter(this.queueDefinition.getQueueName());
            List<Future<?>> futures = new ArrayList<>();
            int bucketSize = this.queueDefinition.getBucketSize();
            // refillQueue leases from the store only when the buffer is flagged as having stored
            // tasks.
            counter.refillQueue(this.queueDefinition, bucketSize);

            // The count is taken once, so tasks pushed back during the loop are not resubmitted in
            // this run.
            int numTasks = counter.countTasks(this.queueDefinition);


            for (int i = 0; i < numTasks; i++) {
                // idle stays true only when the buffer held no tasks at the start.
                idle = false;

                Task task = counter.pollTask(this.queueDefinition);
                if (task == null) {
                    break;
                }
                try {
                    futures.add(exec.submit(task));
                } catch (OutOfMemoryError e) {
                    restart = true;
                    log.error("java.lang.OutOfMemoryError, Queue task thread total:" + this.executors.getPool().getThreadCount() + ", Queue task thread executor total:" + this.executors.getPool().getExecutorCount() + ", Task queue '" + this.queueDefinition.getQueueKey() + "', msg:" + e.getMessage());

                    // On OutOfMemoryError the pool shrinks by this queue's concurrency limit (for
                    // example 50 threads with a limit of 10 leaves 40). Executors are then reset,
                    // the task is returned to the queue, and submission stops.
                    int remainingThreads = this.executors.getPool().getThreadCount() - this.queueDefinition.getMaxConcurrentRequests();
                    this.executors.getPool().setThreadCount(remainingThreads);
                    this.executors.reset();

                    counter.pushTask(this.queueDefinition, task);
                    break;
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    // Other submission failures return the task to the queue and move on to the
                    // next one.
                    counter.pushTask(this.queueDefinition, task);
                }
            }

            for (Future<?> future : futures) {
                try {
                    // Each future gets up to five minutes; a timeout is logged and the task is
                    // left running while the next future is awaited.
                    future.get(5L, TimeUnit.MINUTES);
                } catch (InterruptedException|ExecutionException e) {
                    log.error("future.get", e);
                } catch (TimeoutException e) {
                    log.error("future.get timeout", e);
                }
            }
            // Polls every 30 seconds until no thread is active and the executor's queue is empty;
            // interrupts are ignored and the wait continues.
            while ((exec.getActiveCount() != 0) || (exec.getQueue().size() != 0)) {
                try {
                    Thread.sleep(30000L);
                } catch (InterruptedException ignored) {
                }
            }
            this.executors.release(this.queueDefinition, exec);
            boolean hasPending = stateStore.hasPending(this.queueDefinition.getVersion());

            if ((idle) && (hasPending) && (!counter.hasPendingTasks(this.queueDefinition))) {
                long version = stateStore.getVersion(this.queueDefinition.getVersion());
                // The queue is finished only when its buffer is empty and either its version is 0
                // or it last ran more than the state store's limit in minutes ago.
                if ((counter.countTasks(this.queueDefinition) == 0) && ((version == 0L) || (isExpired(this.queueDefinition.getLastRun(), stateStore.getLimit())))) {
                    if (!this.queueDefinition.isPersistent()) {
                        try {
                            // A failed state deletion is logged and does not stop the drain.
                            stateStore.deleteState(this.queueDefinition.getVersion());
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                    counter.drainQueue(this.queueDefinition);
                }
            } else {
                // Any scan that did work or still has tasks refreshes lastRun, which restarts the
                // expiry window.
                this.queueDefinition.setLastRun(new Date());
            }

            if (restart)
                try {
                    // After an OutOfMemoryError the runner pauses two minutes; an interrupt ends
                    // it at once.
                    Thread.sleep(120000L);
                } catch (InterruptedException e) {
                    return;
                }
        } catch (TaskQueueException ex) {
            log.error(this.queueDefinition.getQueueKey() + " error, " + ex.getMessage());
            try {
                // A TaskQueueException also backs off for two minutes, with interrupts ignored.
                Thread.sleep(120000L);
            } catch (InterruptedException ignored) {
            }
        } catch (Throwable e) {
            log.error(this.queueDefinition.getQueueKey() + " error", e);
        }
    }

    /**
     * Subtracts the limit from the current time and compares: with a limit of 30, a lastRun 31
     * minutes ago is before the cutoff and counts as expired, while one 29 minutes ago does not.
     */
    private boolean isExpired(Date lastRun, int minutes) {
        GregorianCalendar now = new GregorianCalendar();
        now.setTime(new Date());
        now.add(Calendar.MINUTE, -minutes);
        if (lastRun.before(now.getTime())) {
            return true;
        }
        return false;
    }
}
