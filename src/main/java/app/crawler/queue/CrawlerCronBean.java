package app.crawler.queue;

/**
 * The crawler's cron bean. The crawl script stands in for the body of execute.
 */
public class CrawlerCronBean {

    /**
     * Does nothing when called directly; the crawl script supplies the work.
     */
    public void execute() {
    }
}
