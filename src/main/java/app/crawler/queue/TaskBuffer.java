/*
 * Wraps an unbounded thread-safe FIFO of Task items with a paused flag and a label. poll returns
 * null when the buffer is empty. The paused flag and the label are only stored; none of the queue
 * operations here read them, so callers must check isPaused themselves.
 */
package app.crawler.queue;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class TaskBuffer {
    private LinkedBlockingQueue<Task> items; // Holds workload to perform
    private boolean paused = false;
    private String label;

    public TaskBuffer() {
        items = new LinkedBlockingQueue<Task>();
    }

    public void enqueue(Task item) {
        items.add(item);
    }

    public void addAll(List<Task> itemList) {
        items.addAll(itemList);
    }

    public Task poll() {
        return items.poll();
    }

    public Iterator<Task> iterator() {
        return items.iterator();
    }

    public int size() {
        return items.size();
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
