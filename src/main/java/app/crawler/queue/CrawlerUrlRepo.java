/*
 * Loads crawled URL rows by id through the shared DataStore. findById returns a detached copy, or
 * null when no row has that id.
 */
package app.crawler.queue;

import com.soso.crawler.model.Crawler_CrawlUrlTable;

/**
 * The crawled URLs.
 */
public class CrawlerUrlRepo {
    private DataStore dataStore;

    public CrawlerUrlRepo(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    public Crawler_CrawlUrlTable findById(Long id) {
        return (Crawler_CrawlUrlTable) dataStore.load(Crawler_CrawlUrlTable.class, id);
    }
}
