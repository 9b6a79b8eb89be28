/*
 * Holds the settings of one task queue, read by the scheduling code. QueueScheduler uses the rate
 * period as its timer interval and the name as the key of a scheduled run. ExecutorHolder sizes a
 * queue's thread pool from the max concurrent requests.
 */
package app.crawler.queue;

import java.util.Date;

/**
 * The definition of one task queue. The queue is known by its name, which is also its key.
 */
public class QueueConfig {
    private String name;
    private String rateSpec;
    private int rateCount;
    private int ratePeriod;
    private Integer bucketSize;
    /**
     * When this is null, ExecutorHolder asks for 1 thread. In every case it is capped by what the
     * thread budget has left. For example, with a budget of 10, 7 threads in use and 5 wanted, the
     * queue gets min(5, 3) = 3 threads.
     */
    private Integer maxConcurrentRequests;
    private Integer maxBackoffSeconds;
    private Integer maxDoublings;
    private Integer minBackoffSeconds;
    private boolean persistent;
    private boolean transientQueue;
    private boolean retryParameters;
    /**
     * This defaults to the time the config object was created, not to the time a queue last ran.
     */
    private Date lastRun = new Date();
    private Long version;

    public QueueConfig(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getQueueName() {
        return name;
    }

    /**
     * This returns the same value as getName. QueueScheduler keys its scheduled runs on it, so a
     * second config with an already scheduled name is ignored until that name is cancelled.
     */
    public String getQueueKey() {
        return name;
    }

    public String getRateSpec() {
        return rateSpec;
    }

    public void setRateSpec(String rateSpec) {
        this.rateSpec = rateSpec;
    }

    /**
     * Tasks run per rate period.
     */
    public int getRateCount() {
        return rateCount;
    }

    public void setRateCount(int rateCount) {
        this.rateCount = rateCount;
    }

    /**
     * Seconds between two runs of the queue.
     */
    public int getRatePeriod() {
        return ratePeriod;
    }

    public void setRatePeriod(int ratePeriod) {
        this.ratePeriod = ratePeriod;
    }

    public Integer getBucketSize() {
        return bucketSize;
    }

    public void setBucketSize(Integer bucketSize) {
        this.bucketSize = bucketSize;
    }

    public Integer getMaxConcurrentRequests() {
        return maxConcurrentRequests;
    }

    public void setMaxConcurrentRequests(Integer maxConcurrentRequests) {
        this.maxConcurrentRequests = maxConcurrentRequests;
    }

    public void setMaxBackoffSeconds(Integer maxBackoffSeconds) {
        this.maxBackoffSeconds = maxBackoffSeconds;
    }

    public void setMaxDoublings(Integer maxDoublings) {
        this.maxDoublings = maxDoublings;
    }

    public Integer getMinBackoffSeconds() {
        return minBackoffSeconds;
    }

    public void setMinBackoffSeconds(Integer minBackoffSeconds) {
        this.minBackoffSeconds = minBackoffSeconds;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isTransient() {
        return transientQueue;
    }

    public void setTransient(boolean transientQueue) {
        this.transientQueue = transientQueue;
    }

    public void setRetryParameters(boolean retryParameters) {
        this.retryParameters = retryParameters;
    }

    public Date getLastRun() {
        return lastRun;
    }

    public void setLastRun(Date lastRun) {
        this.lastRun = lastRun;
    }

    public Long getVersion() {
        return version;
    }
}
