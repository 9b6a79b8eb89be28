/*
 * Exercises the in-memory scheduler behind CrawlStateStore: tasks pushed onto a queue's
 * StatCounterMap run on executor threads, pushes past getTotalCount spill into the QueueStore and
 * are leased back, shutdown moves waiting tasks to the store, and a refused or thread-less queue
 * keeps its task. Each test gets a fresh CrawlEnvironment but shares the static ran list, so each
 * one checks only run records with its own prefix.
 */
package app.crawler.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class QueueSchedulerTest {
    /**
     * Names of the tasks that ran, with their threads; tasks come back from the store as copies.
     */
    static final List<String> ran = new CopyOnWriteArrayList<>();

    static class NamedTask implements Task {
        private final String name;

        NamedTask(String name) {
            this.name = name;
        }

        @Override
        public void run() {
            ran.add(name + "@" + Thread.currentThread().getName());
        }
    }

    private CrawlEnvironment env;
    private CrawlStateStore store;

    @BeforeEach
    void setUp() {
        env = new CrawlEnvironment(new BaseConfiguration(), getClass().getResourceAsStream("/queue.xml"));
        store = env.getStateStore();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 900 rounds, about 90 s, then fails if the condition still
        // does not hold.
        for (int i = 0; i < 900 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static long countRuns(String prefix) {
        // The trailing @ stops the prefix spill-1 from also matching spill-10.
        return ran.stream().filter(run -> run.startsWith(prefix + "@")).count();
    }

    @Test
    void pushedTasksRunOnceOnAnExecutor() throws InterruptedException {
        QueueConfig fast = store.findTaskByName("fast");
        for (String name : new String[] {"a", "b", "c"}) {
            store.getCounter("fast").pushTask(fast, new NamedTask("push-" + name));
        }
        waitFor(() -> countRuns("push-a") + countRuns("push-b") + countRuns("push-c") == 3);
        // Leaves time for any duplicate run to show up before counting.
        Thread.sleep(1500);
        assertEquals(3, ran.stream().filter(run -> run.startsWith("push-")).count());
        // Each run must be on a thread named like the default java.util.concurrent pool threads,
        // pool-N-thread-M, not on the test thread.
        assertTrue(ran.stream().filter(run -> run.startsWith("push-")).allMatch(run -> run.contains("@pool-")));
    }

    @Test
    void overflowSpillsToTheStoreAndIsLeasedBack() throws InterruptedException {
        store.recordStats("spill", "1/s", 3, 2, null, null, null);
        QueueConfig spill = store.findTaskByName("spill");
        QueueStore tasks = store.getCounter("spill").getService();
        // Five more tasks than getTotalCount, so some are expected in the store straight after
        // pushing.
        int pushed = store.getTotalCount() + 5;
        for (int i = 0; i < pushed; i++) {
            store.getCounter("spill").pushTask(spill, new NamedTask("spill-" + i));
        }
        assertTrue(tasks.hasTasks("spill"));

        waitFor(() -> ran.stream().filter(run -> run.startsWith("spill-")).count() == pushed);
        assertFalse(tasks.hasTasks("spill"));
        for (int i = 0; i < pushed; i++) {
            assertEquals(1, countRuns("spill-" + i));
        }
    }

    @Test
    void shutdownStoresTheTasksStillInMemory() throws InterruptedException {
        QueueConfig crawl = store.findTaskByName("crawl");
        StatCounterMap counter = store.getCounter("crawl");
        counter.pushTask(crawl, new NamedTask("late-1"));
        counter.pushTask(crawl, new NamedTask("late-2"));
        // Shutdown comes right after the pushes; the test expects neither task to have run, none
        // left in memory and both in the store.
        counter.shutdown();

        assertEquals(0, counter.countTasks(crawl));
        List<Task> stored = counter.getService().leaseTasks("crawl", "crawl", 10, 1000L);
        assertEquals(2, stored.size());
        assertEquals(0, countRuns("late-1") + countRuns("late-2"));
    }

    @Test
    void storeLeasesAtMostTheAskedNumberAndRemovesThem() {
        QueueStore tasks = new QueueTaskService(env);
        // An empty queue leases null, not an empty list.
        assertNull(tasks.leaseTasks("lease", "lease", 5, 1000L));

        tasks.enqueue("lease", "lease", new NamedTask("lease-1"));
        tasks.enqueueAll("lease", "lease", List.of(new NamedTask("lease-2"), new NamedTask("lease-3")));
        assertTrue(tasks.hasTasks("lease"));

        List<Task> first = tasks.leaseTasks("lease", "lease", 2, 1000L);
        assertEquals(2, first.size());
        List<Task> rest = tasks.leaseTasks("lease", "lease", 2, 1000L);
        assertEquals(1, rest.size());
        // Leasing removes tasks, so the store ends empty though only this copy is run.
        rest.get(0).run();
        assertEquals(1, ran.stream().filter(run -> run.startsWith("lease-")).count());
        assertFalse(tasks.hasTasks("lease"));
        assertNull(tasks.leaseTasks("lease", "lease", 2, 1000L));
    }

    @Test
    void taskTheExecutorRejectsStaysQueued() {
        QueueConfig crawl = store.findTaskByName("crawl");
        StatCounterMap counter = store.getCounter("crawl");
        counter.pushTask(crawl, new NamedTask("rejected"));
        // Shuts each executor down before handing it out, so the runner's submission is refused.
        ExecutorHolder<ThreadPoolExecutor> shutDown = new ExecutorHolder<>(2) {
            @Override
            public synchronized ThreadPoolExecutor getExecutor(QueueConfig config) {
                ThreadPoolExecutor executor = super.getExecutor(config);
                executor.shutdown();
                return executor;
            }
        };

        new TaskRunner(store, shutDown, crawl).run();
        assertEquals(1, counter.countTasks(crawl));
        assertEquals(0, countRuns("rejected"));
    }

    @Test
    void queueWithNoThreadsLeftRunsNothing() throws InterruptedException {
        // Set before the queue is registered; after 2.5 s its task must be neither run nor
        // dropped.
        store.setPoolSize(0);
        store.recordStats("starved", "1/s", 3, 1, null, null, null);
        QueueConfig starved = store.findTaskByName("starved");
        store.getCounter("starved").pushTask(starved, new NamedTask("starved"));

        Thread.sleep(2500);
        assertEquals(0, countRuns("starved"));
        assertEquals(1, store.getCounter("starved").countTasks(starved));
    }
}
