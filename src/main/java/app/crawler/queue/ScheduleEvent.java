package app.crawler.queue;

/**
 * The event that asks for a schedule definition to be reloaded; its reference names the
 * definition.
 */
public class ScheduleEvent {
}
