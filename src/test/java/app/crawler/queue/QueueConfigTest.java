/*
 * Checks how queue definitions become QueueConfig objects, both through the state store
 * CrawlEnvironment builds from queue.xml and through parseConfig on XML given inline, and which
 * inputs are refused with QueueConfigException.
 */
package app.crawler.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.Test;

class QueueConfigTest {
    /**
     * AbstractQueueService is abstract, so an empty anonymous subclass is enough to reach its
     * parsing methods.
     */
    private final AbstractQueueService reader = new AbstractQueueService() {
    };

    private Map<String, QueueConfig> parse(String queues) {
        // Wraps the given queue elements in the queue-entries root element that each parse needs.
        return reader.parseConfig(new ByteArrayInputStream(("<queue-entries>" + queues + "</queue-entries>").getBytes()));
    }

    @Test
    void stateStoreHoldsTheQueuesOfQueueXml() {
        CrawlStateStore store = new CrawlEnvironment(new BaseConfiguration(), getClass().getResourceAsStream("/queue.xml")).getStateStore();

        QueueConfig crawl = store.findTaskByName("crawl");
        assertEquals(1, crawl.getRateCount());
        assertEquals(12, crawl.getRatePeriod());
        assertEquals(3, crawl.getBucketSize());
        assertEquals(2, crawl.getMaxConcurrentRequests());
        assertEquals(4, crawl.getMinBackoffSeconds());
        QueueConfig fast = store.getTaskMap().get("fast");
        assertEquals(2, fast.getRateCount());
        assertEquals(1, fast.getRatePeriod());

        QueueConfig extra = new QueueConfig("extra");
        store.addTask(extra);
        assertSame(extra, store.findTaskByName("extra"));
        store.removeTaskByName("extra");
        assertNull(store.findTaskByName("extra"));
    }

    @Test
    void rateAndRetryRules() {
        Map<String, QueueConfig> queues = parse("<queue><name>fast</name><rate>120/m</rate><min-backoff-seconds>9</min-backoff-seconds></queue>"
                + "<queue><name>plain</name></queue>"
                + "<queue><name>odd</name><rate>7/m</rate></queue>"
                + "<queue><name>stopped</name><rate>0/s</rate></queue>");

        // The fast queue sets min-backoff-seconds to 9, yet no value is expected to be kept for
        // it.
        assertNull(queues.get("fast").getMinBackoffSeconds());
        // A queue with no rate element defaults to 1/m, which becomes 1 task per 60 seconds.
        assertEquals("1/m", queues.get("plain").getRateSpec());
        assertEquals(1, queues.get("plain").getRateCount());
        assertEquals(60, queues.get("plain").getRatePeriod());
        // A rate of 7/m is expected as 1 task per 8 seconds rather than 7 per 60; 60 / 7 is about
        // 8.57.
        assertEquals(1, queues.get("odd").getRateCount());
        assertEquals(8, queues.get("odd").getRatePeriod());
        // A zero rate is kept as a count of 0 instead of being refused.
        assertEquals(0, queues.get("stopped").getRateCount());
    }

    @Test
    void missingFileAndBlankNameAreConfigErrors() {
        assertThrows(QueueConfigException.class, () -> reader.readConfigFile("no/such/queue.xml"));
        // A name holding only a space counts as blank.
        assertThrows(QueueConfigException.class, () -> parse("<queue><name> </name><rate>1/s</rate></queue>"));
    }
}
