/*
 * Stand-in for the crawler platform's Crawler_CrawlUrlTable entity, which is not part of this
 * project: a crawled URL of a site and the values of its last crawl.
 */
package com.soso.crawler.model;

import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.PrimaryKey;

@PersistenceCapable(detachable = "true")
public class Crawler_CrawlUrlTable {
    @PrimaryKey
    private Long id;
    private Long siteId;
    private String url;
    private String method;
    private Boolean parseHeader;
    private Boolean follow;
    private String charset;
    private Integer connTimeout;
    private String referUrl;
    private Long lastCrawlDate;
    private int statusCode;
    private int crawlCount;
    private int errorCount;
    private Integer delay;
    private int retryCount;
    private Integer priority;
    private Integer depth;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setParseHeader(Boolean parseHeader) {
        this.parseHeader = parseHeader;
    }

    public void setFollow(Boolean follow) {
        this.follow = follow;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setConnTimeout(Integer connTimeout) {
        this.connTimeout = connTimeout;
    }

    public void setReferUrl(String referUrl) {
        this.referUrl = referUrl;
    }

    public void setLastCrawlDate(Long lastCrawlDate) {
        this.lastCrawlDate = lastCrawlDate;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setCrawlCount(int crawlCount) {
        this.crawlCount = crawlCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public void setDelay(Integer delay) {
        this.delay = delay;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Integer getDepth() {
        return depth;
    }

    public void setDepth(Integer depth) {
        this.depth = depth;
    }
}
