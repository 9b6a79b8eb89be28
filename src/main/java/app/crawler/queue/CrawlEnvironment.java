/*
 * Builds the crawler's parts from the settings and a queue definition stream, then hands them out
 * through getters. The constructor makes one DataStore and passes that same instance to the site
 * repo, the URL repo and the crawl service, so all three read and write through one JDO factory.
 * The state store comes last: it is a TaskQueueManager given this environment and the queue.xml
 * stream. Leases live in a concurrent map keyed by lease id, and the cache is shared by every
 * caller of getCache.
 */
package app.crawler.queue;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration2.Configuration;

/**
 * The crawler's context: builds every part from the settings and a queue.xml, and joins them.
 */
public class CrawlEnvironment implements QueueStore2 {
    private DataStore dataStore;
    private CrawlStateStore stateStore;
    private QueueApi queueApi;
    private CrawlServices services;
    private CrawlCache cache;
    /**
     * Crawl leases by lease id.
     */
    private Map<Long, Object> leases = new ConcurrentHashMap<>();
    private CrawlLogger logger;
    private CrawlerSiteRepo siteRepo;
    private CrawlerUrlRepo urlRepo;
    private CrawlService crawlService;

    public CrawlEnvironment(Configuration config, InputStream queueXml) {
        dataStore = new DataStore();
        queueApi = new QueueApi();
        services = new CrawlServices(config);
        cache = new CrawlCache();
        logger = new CrawlLogger();
        siteRepo = new CrawlerSiteRepo(dataStore);
        urlRepo = new CrawlerUrlRepo(dataStore);
        crawlService = new CrawlService(dataStore);
        // This is built last because it is handed this environment. If it reads parts through the
        // getters while being built, each of them is already set except the state store, which
        // stays null until this assignment returns.
        stateStore = new TaskQueueManager(this, queueXml);
    }

    @Override
    public DataStore getDataStore() {
        return dataStore;
    }

    public CrawlStateStore getStateStore() {
        return stateStore;
    }

    public QueueApi getQueueApi() {
        return queueApi;
    }

    public CrawlServices getServices() {
        return services;
    }

    public CrawlCache getCache() {
        return cache;
    }

    public Map<Long, Object> getLeases() {
        return leases;
    }

    public void removeLease(Long id) {
        leases.remove(id);
    }

    public CrawlLogger getLogger() {
        return logger;
    }

    public CrawlerSiteRepo getSiteRepo() {
        return siteRepo;
    }

    public CrawlerUrlRepo getUrlRepo() {
        return urlRepo;
    }

    public CrawlService getCrawlService() {
        return crawlService;
    }

    /**
     * The path of the crawl script, from the setting system.property.scriptSource.
     */
    public String getScriptSource() {
        // This is read from the settings on each call, so a change to the Configuration shows up
        // at once. With commons-configuration2 defaults, a missing key gives null.
        return services.getConfig().getString("system.property.scriptSource");
    }

    public Long now() {
        return System.currentTimeMillis();
    }

    /**
     * Records when leases were last cleaned.
     */
    public void setLcDate(Long date) {
        // The value is keyed by the enum constant's name, so readers must fetch it with the String
        // "LCDATE", not with the enum value itself.
        cache.put(CacheKey.LCDATE.name(), date);
    }
}
