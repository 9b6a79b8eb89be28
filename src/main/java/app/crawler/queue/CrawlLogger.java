package app.crawler.queue;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Caches crawl errors until they are flushed to the log.
 */
public class CrawlLogger {
    private static final Log log = LogFactory.getLog(CrawlLogger.class);
    /**
     * Static, so the static error method and every logger share one queue, and any instance's
     * flush drains it.
     */
    private static Queue<Entry> entries = new ConcurrentLinkedQueue<>();

    private record Entry(String message, Throwable error) {
    }

    public static void error(String message, Throwable error) {
        entries.add(new Entry(message, error));
    }

    /**
     * Writes the cached entries to the log and empties the cache.
     */
    public void flush() {
        // Polling rather than iterating means entries added during a flush are written too, and
        // each is written once even with concurrent flushes.
        for (Entry entry = entries.poll(); entry != null; entry = entries.poll()) {
            log.error(entry.message(), entry.error());
        }
    }
}
