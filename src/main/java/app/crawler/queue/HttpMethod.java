package app.crawler.queue;

/**
 * How a job is sent to the App Engine task queue.
 */
public enum HttpMethod {
    /**
     * The test shows a job with no method is sent as POST.
     */
    GET, POST, PULL
}
