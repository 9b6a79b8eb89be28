/*
 * Stand-in for the App Engine platform's per-version queue state, which is not here: no version
 * has queued tasks or work pending.
 */
package app.crawler.queue;

public class QueueApi {

    public long getVersion(Long taskId) {
        return 0L;
    }

    public boolean hasPending(Long taskId) {
        return false;
    }
}
