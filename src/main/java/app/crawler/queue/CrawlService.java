package app.crawler.queue;

/**
 * The crawl service and its parts.
 */
public class CrawlService {
    private CrawlUrlService urlService;

    public CrawlService(DataStore dataStore) {
        // The URL service reads and writes through the data store given here.
        this.urlService = new CrawlUrlService(dataStore);
    }

    public CrawlUrlService getUrlService() {
        return urlService;
    }
}
