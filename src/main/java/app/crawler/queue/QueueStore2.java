package app.crawler.queue;

/**
 * What holds the data store that queue tasks are kept in.
 */
public interface QueueStore2 {

    /**
     * CrawlEnvironment returns its single data store here.
     */
    DataStore getDataStore();
}
