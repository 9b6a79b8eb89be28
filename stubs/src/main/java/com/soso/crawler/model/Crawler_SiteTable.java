/*
 * Stand-in for the crawler platform's Crawler_SiteTable entity, which is not part of this
 * project: a crawled site and its crawl delay.
 */
package com.soso.crawler.model;

import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.PrimaryKey;

@PersistenceCapable(detachable = "true")
public class Crawler_SiteTable {
    @PrimaryKey
    private Long id;
    private Integer delay;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getDelay() {
        return delay;
    }

    public void setDelay(Integer delay) {
        this.delay = delay;
    }
}
