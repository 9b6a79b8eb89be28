/*
 * Logs a throwable at error level as soon as it is reported, using the throwable's own message.
 * Unlike CrawlLogger, it holds nothing back for a later flush.
 */
package app.crawler.queue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs an error at once.
 */
public class ErrorReporter {
    private static final Log log = LogFactory.getLog(ErrorReporter.class);

    public static void report(Throwable error) {
        log.error(error.getMessage(), error);
    }
}
