/*
 * Runs CrawlerCronJob.execute once on a CrawlEnvironment built from queue.xml and checks what it
 * leaves behind: which URL leases survive, which pending callbacks are copied onto their URL rows,
 * dropped or kept, and whether log records reach the handler. Each test seeds the stores first,
 * then executes, then reads the same stores back.
 */
package app.crawler.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soso.common.cron.schedule.ScheduleBean;
import com.soso.crawler.model.Crawler_CrawlUrlTable;
import com.soso.crawler.model.Crawler_SiteTable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.Test;

class CrawlerCronJobTest {
    private static final long MINUTE = 60000L;

    private static CrawlEnvironment environment(String callbackTime) {
        BaseConfiguration settings = new BaseConfiguration();
        // Left unset on null; the second test expects a 5-minute retry window then.
        if (callbackTime != null) {
            settings.setProperty("system.property.callbackTime", callbackTime);
        }
        return new CrawlEnvironment(settings, CrawlerCronJobTest.class.getResourceAsStream("/queue.xml"));
    }

    private static void addUrl(CrawlEnvironment env, long id, long siteId) {
        Crawler_CrawlUrlTable url = new Crawler_CrawlUrlTable();
        url.setId(id);
        url.setSiteId(siteId);
        url.setUrl("http://example.org/" + id);
        env.getDataStore().persist(url);
    }

    private static void addSite(CrawlEnvironment env, long id) {
        Crawler_SiteTable site = new Crawler_SiteTable();
        site.setId(id);
        site.setDelay(3);
        env.getDataStore().persist(site);
    }

    /**
     * A callback as the crawler queues it: queued time, method, last crawl date, parse header,
     * referring URL, connection timeout, charset, follow, retry count, priority, depth.
     */
    private static void addCallback(CrawlEnvironment env, long urlId, long queuedAgo, int retryCount) {
        // Keyed by the URL id as text. Element 0 is a time queuedAgo ms in the past and element 8
        // is the retry count. Priority 7 and depth 2 are the values a retried row must take.
        env.getServices().getCallbackQueue().getPendingCallbacks().put(String.valueOf(urlId), new Object[] {
                System.currentTimeMillis() - queuedAgo, "GET", 0L, Boolean.TRUE, "http://example.org/", 3000, "UTF-8", Boolean.FALSE, retryCount, 7, 2});
    }

    @Test
    void executeCleansLeasesFlushesLogsAndRetriesCallbacks() {
        CrawlEnvironment env = environment("5");
        long now = System.currentTimeMillis();
        Map<String, Long> used = env.getCache().getMap(CacheKey.LCDATE2.name());
        // Lease 1 was used 10 s ago, lease 2 five minutes ago and lease 3 never; only lease 1 may
        // survive, so an old entry and a missing one both expire.
        env.getLeases().put(1L, "fresh");
        env.getLeases().put(2L, "stale");
        env.getLeases().put(3L, "unused");
        used.put("1", now - 10000L);
        used.put("2", now - 5 * MINUTE);
        env.getServices().getCleanupStore().put(2L, "stale");
        addSite(env, 1L);
        addUrl(env, 10L, 1L);
        addUrl(env, 11L, 1L);
        addUrl(env, 12L, 1L);
        // With a 5-minute window, 10 and 11 (six minutes old) are due and 12 (one minute) stays;
        // 11 already has 3 retries, so it must go without its row changing.
        addCallback(env, 10L, 6 * MINUTE, 0);
        addCallback(env, 11L, 6 * MINUTE, 3);
        addCallback(env, 12L, MINUTE, 0);
        List<LogRecord> logged = captureLog(CrawlLogger.class);
        CrawlLogger.error("cached before the run", new IllegalStateException("crawl failed"));

        new CrawlerCronJob(env).execute(new ScheduleBean());

        assertEquals(List.of(1L), List.copyOf(env.getLeases().keySet()));
        assertFalse(env.getServices().getCleanupStore().containsKey(2L));
        assertNotNull(env.getCache().get(CacheKey.LCDATE.name()));

        Map<String, Object[]> callbacks = env.getServices().getCallbackQueue().getPendingCallbacks();
        assertEquals(List.of("12"), List.copyOf(callbacks.keySet()));
        Crawler_CrawlUrlTable retried = env.getUrlRepo().findById(10L);
        assertEquals(1, retried.getRetryCount());
        assertEquals("GET", retried.getMethod());
        assertEquals(7, retried.getPriority());
        assertEquals(2, retried.getDepth());
        Crawler_CrawlUrlTable dropped = env.getUrlRepo().findById(11L);
        assertNull(dropped.getMethod());
        assertEquals(0, dropped.getRetryCount());

        assertTrue(logged.stream().anyMatch(record -> "cached before the run".equals(record.getMessage())));
        // A second flush must publish nothing, so execute leaves no records buffered.
        int count = logged.size();
        env.getLogger().flush();
        assertEquals(count, logged.size());
    }

    @Test
    void thirdRetryIsTheLastAndTheWindowDefaultsToFiveMinutes() {
        // Callback 20, at 5 min 1 s, is retried and 21, at 4 min, is not, which brackets the
        // default window. Callback 20 goes from 2 to 3 retries, while a callback already at 3 is
        // dropped in the test above.
        CrawlEnvironment env = environment(null);
        addSite(env, 2L);
        addUrl(env, 20L, 2L);
        addUrl(env, 21L, 2L);
        addCallback(env, 20L, 5 * MINUTE + 1000L, 2);
        addCallback(env, 21L, 4 * MINUTE, 0);

        new CrawlerCronJob(env).execute(new ScheduleBean());

        assertEquals(3, env.getUrlRepo().findById(20L).getRetryCount());
        assertEquals(List.of("21"), List.copyOf(env.getServices().getCallbackQueue().getPendingCallbacks().keySet()));
        assertNull(env.getUrlRepo().findById(21L).getMethod());
    }

    /**
     * Records arrive only if the class logs through the java.util.logging logger of its own name;
     * the copy-on-write list lets the test read it while other threads add to it.
     */
    static List<LogRecord> captureLog(Class<?> type) {
        List<LogRecord> records = new CopyOnWriteArrayList<>();
        Logger.getLogger(type.getName()).addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return records;
    }
}
