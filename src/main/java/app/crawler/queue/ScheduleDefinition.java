package app.crawler.queue;

import java.lang.reflect.Method;

/**
 * How a class is scheduled: one action per method it declares.
 */
public class ScheduleDefinition {
    private ScheduleRequest target;
    private ScheduleAction[] actions;

    public ScheduleDefinition(Class<?> type) {
        this.target = new ScheduleRequest(type);
        // getDeclaredMethods has no fixed order and leaves out inherited methods, so action
        // indexes need not follow source order.
        Method[] methods = type.getDeclaredMethods();
        this.actions = new ScheduleAction[methods.length];
        for (int i = 0; i < methods.length; i++) {
            actions[i] = new ScheduleAction(methods[i].getModifiers());
        }
    }

    public ScheduleRequest getTarget() {
        return target;
    }

    public ScheduleAction[] getActions() {
        return actions;
    }

    /**
     * Makes this the applied definition of its class.
     */
    public void apply() {
        // Replaces any definition applied before for the same class name.
        ScheduleRegistry.getInstance().apply(this);
    }
}
