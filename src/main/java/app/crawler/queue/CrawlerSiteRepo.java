/*
 * Loads crawled site rows by id through the shared DataStore. findSite returns a detached copy, or
 * null when no row has that id.
 */
package app.crawler.queue;

import com.soso.crawler.model.Crawler_SiteTable;

/**
 * The crawled sites.
 */
public class CrawlerSiteRepo {
    private DataStore dataStore;

    public CrawlerSiteRepo(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    public Crawler_SiteTable findSite(Long id) {
        return (Crawler_SiteTable) dataStore.load(Crawler_SiteTable.class, id);
    }
}
