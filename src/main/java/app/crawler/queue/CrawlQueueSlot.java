package app.crawler.queue;

/**
 * The slot that handles the state store's queue tasks.
 */
public interface CrawlQueueSlot {
}
