package app.crawler.queue;

import java.lang.reflect.Modifier;

public class CronUtils {

    /**
     * The modifiers as Java writes them, e.g. "public static".
     */
    public static String modifiersOf(int modifiers) {
        // Modifiers come out in the canonical order, whatever order the bits were set in.
        return Modifier.toString(modifiers);
    }
}
