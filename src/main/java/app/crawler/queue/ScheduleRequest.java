package app.crawler.queue;

/**
 * A class that schedule definitions are asked for through.
 */
public class ScheduleRequest {
    private Class<?> type;

    public ScheduleRequest(Class<?> type) {
        this.type = type;
    }

    public String getClassName() {
        return type.getName();
    }

    ClassLoader getClassLoader() {
        // Null for bootstrap classes, and Class.forName then searches the bootstrap loader.
        return type.getClassLoader();
    }
}
