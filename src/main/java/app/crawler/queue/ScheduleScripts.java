package app.crawler.queue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the scripts that schedule actions run.
 */
public class ScheduleScripts {

    public static String scriptOf(String path) throws IOException {
        // The whole file is read into memory and decoded as UTF-8.
        return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }
}
