package app.crawler.queue;

/**
 * A queue that can't be run now.
 */
public class TaskQueueException extends RuntimeException {

    /**
     * Thrown by ExecutorHolder when the thread budget is spent.
     */
    public TaskQueueException(String message) {
        super(message);
    }
}
