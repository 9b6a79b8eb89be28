package app.crawler.queue;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The schedule definitions in force, by class name, and the class loaders to find new ones in.
 */
public class ScheduleRegistry {
    private static final ScheduleRegistry instance = new ScheduleRegistry();

    /**
     * Copy-on-write, so registering during findDefinition's loop never disturbs it. Iteration
     * follows insertion, so the first loader registered is tried first.
     */
    private Set<ClassLoader> loaders = new CopyOnWriteArraySet<>();
    private Map<String, ScheduleDefinition> applied = new ConcurrentHashMap<>();

    public static ScheduleRegistry getInstance() {
        return instance;
    }

    public void register(ScheduleRequest request) {
        loaders.add(request.getClassLoader());
    }

    /**
     * The applied definition of the class, else a new one for the class found through the
     * registered requests, else null.
     */
    public ScheduleDefinition findDefinition(String className) {
        // An applied definition wins over any loader.
        ScheduleDefinition definition = applied.get(className);
        if (definition != null) {
            return definition;
        }
        for (ClassLoader loader : loaders) {
            try {
                // A found class gets a fresh definition on each call, kept only once applied;
                // false leaves the class uninitialized.
                return new ScheduleDefinition(Class.forName(className, false, loader));
            } catch (ClassNotFoundException e) {
                // not in this loader
            }
        }
        return null;
    }

    void apply(ScheduleDefinition definition) {
        applied.put(definition.getTarget().getClassName(), definition);
    }
}
