/*
 * Writes the outcome of a crawl onto the stored row of the crawled URL. It loads a detached copy
 * by URL id through the shared DataStore, sets the crawl fields on it and stores it back in a
 * second transaction.
 */
package app.crawler.queue;

import com.soso.crawler.model.Crawler_CrawlUrlTable;

/**
 * Stores crawl results on the crawled URLs.
 */
public class CrawlUrlService {
    private DataStore dataStore;

    public CrawlUrlService(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * Stores on the URL's row every value given after the URL.
     */
    public void saveCrawlResult(Long siteId, Long urlId, String url, String method, Boolean parseHeader, Boolean follow, String charset, Integer connTimeout, String referUrl, Long lastCrawlDate, int statusCode, int crawlCount, int errorCount, Integer delay, int retryCount, Integer priority, Integer depth) {
        // The row for urlId must exist. load returns null when there is no such row, and the first
        // setter would then throw NullPointerException.
        Crawler_CrawlUrlTable row = (Crawler_CrawlUrlTable) dataStore.load(Crawler_CrawlUrlTable.class, urlId);
        row.setMethod(method);
        row.setParseHeader(parseHeader);
        row.setFollow(follow);
        row.setCharset(charset);
        row.setConnTimeout(connTimeout);
        row.setReferUrl(referUrl);
        row.setLastCrawlDate(lastCrawlDate);
        row.setStatusCode(statusCode);
        row.setCrawlCount(crawlCount);
        row.setErrorCount(errorCount);
        row.setDelay(delay);
        row.setRetryCount(retryCount);
        row.setPriority(priority);
        row.setDepth(depth);
        // The load and this update run in two separate transactions. The copy that update returns
        // after storing the row is not used here.
        dataStore.update(Crawler_CrawlUrlTable.class, urlId, row);
    }
}
