/*
 * Dispatches schedule events by their class to the listeners registered for that class, passing
 * each listener the event's reference string. The listener lists are held in one static map, so
 * every caller in the JVM shares them.
 */
package app.crawler.queue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends schedule events to the listeners of their type.
 */
public class TaskScheduler {
    private static Map<Class<?>, List<ScheduleListener>> listeners = new ConcurrentHashMap<>();

    public interface ScheduleListener {
        void onEvent(String reference);
    }

    public static void addListener(Class<?> eventType, ScheduleListener listener) {
        listeners.computeIfAbsent(eventType, type -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void fire(Class<?> eventType, String reference) {
        // Listeners run in the caller's thread, in the order they were added. An event type with
        // no listeners does nothing. A listener that throws stops the listeners after it. A
        // listener added during a fire is not seen by that loop, because it walks a copy-on-write
        // snapshot.
        for (ScheduleListener listener : listeners.getOrDefault(eventType, Collections.emptyList())) {
            listener.onEvent(reference);
        }
    }
}
