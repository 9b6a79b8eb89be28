package app.crawler.queue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Crawl callbacks waiting for a retry, by URL id. Each holds the time it was queued, then the
 * crawl's method, last crawl date, parse-header flag, referring URL, connection timeout, charset,
 * follow flag, retry count, priority and depth.
 */
public class CallbackQueue {
    private Map<String, Object[]> callbacks = new ConcurrentHashMap<>();

    /**
     * Returns the live map, not a copy: callers add and read entries through it, and it rejects
     * null keys and values.
     */
    public Map<String, Object[]> getPendingCallbacks() {
        return callbacks;
    }

    public void removeCallback(String urlId) {
        callbacks.remove(urlId);
    }
}
