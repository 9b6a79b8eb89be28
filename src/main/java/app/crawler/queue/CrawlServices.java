/*
 * Holds the settings together with a cleanup map and a callback queue. Each CrawlServices instance
 * makes its own map and queue, and its getters return those same objects every time.
 */
package app.crawler.queue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration2.Configuration;

/**
 * The crawler's shared services: the cleanup store, the callback queue and the settings.
 */
public class CrawlServices {
    private Map<Object, Object> cleanupStore = new ConcurrentHashMap<>();
    /**
     * This is made once per instance, so every caller of getCallbackQueue sees the same pending
     * callbacks.
     */
    private CallbackQueue callbackQueue = new CallbackQueue();
    private Configuration config;

    public CrawlServices(Configuration config) {
        this.config = config;
    }

    public Map<Object, Object> getCleanupStore() {
        return cleanupStore;
    }

    public CallbackQueue getCallbackQueue() {
        return callbackQueue;
    }

    public Configuration getConfig() {
        return config;
    }
}
