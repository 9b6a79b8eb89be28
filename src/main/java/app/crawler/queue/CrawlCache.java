package app.crawler.queue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The crawler's in-memory cache of values and named maps.
 */
public class CrawlCache {
    private Map<String, Object> values = new ConcurrentHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /**
     * The named map, made on first use.
     */
    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> getMap(String name) {
        // computeIfAbsent makes the map only once, even on concurrent first use. A name already
        // holding a non-map value throws ClassCastException here.
        return (Map<K, V>) values.computeIfAbsent(name, key -> new ConcurrentHashMap<K, V>());
    }
}
