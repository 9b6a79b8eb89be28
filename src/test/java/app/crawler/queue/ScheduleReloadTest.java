/*
 * Fires ScheduleEvent through TaskScheduler and checks what ScheduleRegistry holds afterwards: the
 * CrawlerCronBean definition takes its public action's source from the script file named by
 * scriptSource, other class names get nothing kept, and an unknown name leaves its failure in the
 * crawl log. Both tests share one environment built once for the class.
 */
package app.crawler.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.LogRecord;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScheduleReloadTest {
    @TempDir
    static Path scripts;
    static CrawlEnvironment env;

    @BeforeAll
    static void setUp() throws IOException {
        Path script = Files.writeString(scripts.resolve("crawl.script"), "crawl(site);");
        BaseConfiguration settings = new BaseConfiguration();
        settings.setProperty("system.property.scriptSource", script.toString());
        env = new CrawlEnvironment(settings, ScheduleReloadTest.class.getResourceAsStream("/queue.xml"));
        // The instance is not kept; only what constructing it sets up on the shared environment
        // can reach the tests.
        new CrawlerCronJob(env);
    }

    @Test
    void scheduleEventPatchesTheCronBeanWithTheScript() {
        TaskScheduler.fire(ScheduleEvent.class, CrawlerCronBean.class.getName());

        ScheduleDefinition applied = ScheduleRegistry.getInstance().findDefinition(CrawlerCronBean.class.getName());
        ScheduleAction execute = null;
        // Keeps the last public action if there are several.
        for (ScheduleAction action : applied.getActions()) {
            if (Modifier.isPublic(action.getModifiers())) {
                execute = action;
            }
        }
        // The script text must come back wrapped in braces.
        assertEquals("{crawl(site);}", execute.getSource());
        assertSame(applied, ScheduleRegistry.getInstance().findDefinition(CrawlerCronBean.class.getName()));
    }

    @Test
    void otherReferencesApplyNothingAndFailuresStayInTheLog() {
        ScheduleRegistry registry = ScheduleRegistry.getInstance();
        TaskScheduler.fire(ScheduleEvent.class, QueueConfig.class.getName());
        // Different objects from two lookups show that nothing was kept for these names.
        assertNotSame(registry.findDefinition(QueueConfig.class.getName()), registry.findDefinition(QueueConfig.class.getName()));
        TaskScheduler.fire(ScheduleEvent.class, ScheduleEvent.class.getName());
        assertNotSame(registry.findDefinition(ScheduleEvent.class.getName()), registry.findDefinition(ScheduleEvent.class.getName()));

        List<LogRecord> logged = CrawlerCronJobTest.captureLog(CrawlLogger.class);
        TaskScheduler.fire(ScheduleEvent.class, "no.such.Job");
        env.getLogger().flush();
        // The failure for an unknown name must show up as a logged NullPointerException after a
        // flush rather than leave fire as an exception.
        assertTrue(logged.stream().anyMatch(record -> record.getThrown() instanceof NullPointerException));
    }
}
