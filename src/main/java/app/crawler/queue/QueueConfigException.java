package app.crawler.queue;

/**
 * A queue definition that can't be read.
 */
public class QueueConfigException extends RuntimeException {

    /**
     * Wraps the read failure as unchecked and keeps it as the cause.
     */
    public QueueConfigException(Throwable cause) {
        super(cause);
    }

    public QueueConfigException(String message) {
        super(message);
    }
}
