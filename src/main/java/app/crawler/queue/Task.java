package app.crawler.queue;

import java.io.Serializable;

/**
 * A unit of work pushed onto a queue; it runs on the queue's executor and is stored serialized.
 */
public interface Task extends Runnable, Serializable {
}
