package app.crawler.queue;

/**
 * Keys of the crawler's cache: LCDATE, when leases were last cleaned; LOGS, the cached logs;
 * LCDATE2, when each lease was last used.
 */
public enum CacheKey {
    /**
     * Entries are stored under name(), so renaming a constant loses what was cached under it.
     */
    LCDATE, LOGS, LCDATE2
}
