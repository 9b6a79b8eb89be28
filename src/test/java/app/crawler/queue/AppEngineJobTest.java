/*
 * Checks, against App Engine's local task queue, how the state store turns jobs into tasks. Each
 * test builds a fresh CrawlEnvironment with empty settings and the test queue.xml, then calls job
 * methods on its state store. It then reads back the tasks that the local queue holds under a
 * queue name, by URL, method, body and headers.
 */
package app.crawler.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.appengine.api.taskqueue.dev.QueueStateInfo;
import com.google.appengine.api.taskqueue.dev.QueueStateInfo.TaskStateInfo;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.appengine.tools.development.testing.LocalTaskQueueTestConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AppEngineJobTest {
    /**
     * The local task queue reads src/test/resources/queue.xml. setUp gives the store /queue.xml
     * from the test classpath, so both sides know the crawl and fast queues.
     */
    private final LocalServiceTestHelper appEngine = new LocalServiceTestHelper(
            new LocalTaskQueueTestConfig().setQueueXmlPath("src/test/resources/queue.xml"));
    private CrawlStateStore store;

    @BeforeEach
    void setUp() {
        // This must run before the store is built and used, so the local task queue exists when
        // jobs are added.
        appEngine.setUp();
        store = new CrawlEnvironment(new BaseConfiguration(), getClass().getResourceAsStream("/queue.xml")).getStateStore();
    }

    @AfterEach
    void tearDown() {
        // Discards the local queues, so tasks added in one test do not show up in the next.
        appEngine.tearDown();
    }

    private static List<TaskStateInfo> tasksOf(String queueName) {
        Map<String, QueueStateInfo> queues = LocalTaskQueueTestConfig.getLocalTaskQueue().getQueueStateInfo();
        // This is only called with names defined in queue.xml. An unknown name gets null from the
        // map, and then a NullPointerException.
        return queues.get(queueName).getTaskInfo();
    }

    @Test
    void registeredJobGoesToTheNamedQueueAndRemoveJobTakesOnlyIt() {
        QueueTask2 job = new QueueTask2("crawl", "/crawl/page?id=7", HttpMethod.GET, Map.of("X-Site", "7"));
        store.registerJob(job);

        List<TaskStateInfo> tasks = tasksOf("crawl");
        assertEquals(1, tasks.size());
        assertEquals("/crawl/page?id=7", tasks.get(0).getUrl());
        assertEquals("GET", tasks.get(0).getMethod());
        assertEquals("7", header(tasks.get(0), "X-Site"));

        // A second job on the same queue is added before the first is removed. That way the check
        // can tell removing one task apart from clearing the queue.
        store.registerJob(new QueueTask2("crawl", "/crawl/page?id=8", HttpMethod.GET, null));
        store.removeJob(job);
        tasks = tasksOf("crawl");
        assertEquals(1, tasks.size());
        assertEquals("/crawl/page?id=8", tasks.get(0).getUrl());
    }

    @Test
    void methodAndPayloadBranches() {
        store.registerJob(new QueueTask2("fast", "/post", HttpMethod.POST, null));
        // A job with no method is still expected to arrive as a POST.
        store.registerJob(new QueueTask2("fast", "/none", null, null));
        // The last argument is expected as the content-type header, and the bytes as the body.
        store.saveJobDataNamed(new QueueTask2("fast", "/keyed", HttpMethod.POST, null), "{}".getBytes(), "application/json");
        store.saveJobData(new QueueTask2("fast", "/plain", HttpMethod.POST, null), "data".getBytes());
        // Null data with a key still adds a task, with a zero-length body.
        store.saveJobDataNamed(new QueueTask2("fast", "/key-only", HttpMethod.POST, null), null, "application/json");

        // Tasks are looked up by URL so the checks do not depend on the order the local queue
        // lists them in.
        Map<String, TaskStateInfo> byUrl = new HashMap<>();
        for (TaskStateInfo task : tasksOf("fast")) {
            byUrl.put(task.getUrl(), task);
        }
        assertEquals("POST", byUrl.get("/post").getMethod());
        assertEquals("POST", byUrl.get("/none").getMethod());
        assertEquals("{}", byUrl.get("/keyed").getBody());
        assertEquals("application/json", header(byUrl.get("/keyed"), "content-type"));
        assertEquals("data", byUrl.get("/plain").getBody());
        // Saving without a key must not add a content-type header.
        assertNull(header(byUrl.get("/plain"), "content-type"));
        assertEquals(0, byUrl.get("/key-only").getBodyAsBytes().length);
    }

    @Test
    void unknownQueueFailsInAppEngine() {
        // A queue missing from queue.xml is rejected with IllegalStateException, which reaches the
        // caller of registerJob.
        assertThrows(IllegalStateException.class, () -> store.registerJob(new QueueTask2("nowhere", "/x", HttpMethod.GET, null)));
    }

    private static String header(TaskStateInfo task, String name) {
        // Header names are compared ignoring case, so "content-type" matches however the local
        // queue stores the name.
        for (QueueStateInfo.HeaderWrapper header : task.getHeaders()) {
            if (header.getKey().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }
}
