package app.crawler.queue;

import java.util.Map;

/**
 * A job for the App Engine task queue: the queue it goes to and the request that runs it.
 */
public class QueueTask2 {
    private String queueName;
    private String url;
    /**
     * May be null; the test shows such a job is sent as POST.
     */
    private HttpMethod method;
    /**
     * May be null, as the test's jobs without headers are.
     */
    private Map<String, String> headers;
    private String taskName;

    public QueueTask2(String queueName, String url, HttpMethod method, Map<String, String> headers) {
        this.queueName = queueName;
        this.url = url;
        this.method = method;
        this.headers = headers;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getUrl() {
        return url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The name App Engine gave the task this job was last added as.
     */
    public String getTaskName() {
        // Null until a name is set.
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }
}
