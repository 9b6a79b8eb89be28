package app.crawler.queue;

/**
 * The queue slot a state store starts with.
 */
public class DefaultQueueSlot implements CrawlQueueSlot {
    private CrawlEnvironment context;

    public DefaultQueueSlot(CrawlEnvironment context) {
        this.context = context;
    }
}
