/*
 * Runs as a program through main, not as a JUnit test; App Engine's local task queue service must
 * be set up before anything reaches the queue, so setUp comes first and tearDown sits in finally.
 */
package app.crawler.queue;

import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.appengine.tools.development.testing.LocalTaskQueueTestConfig;
import com.soso.common.cron.schedule.ScheduleBean;

import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Builds a CrawlEnvironment, runs three tasks on the queue scheduler, sends one job to App
 * Engine's local task queue and runs the crawler cron job once.
 */
public class QueueExample {
    /**
     * Counted down once per PrintTask run; main waits on it for the three pushed tasks.
     */
    static final CountDownLatch done = new CountDownLatch(3);

    static class PrintTask implements Task {
        private final String name;

        PrintTask(String name) {
            this.name = name;
        }

        @Override
        public void run() {
            System.out.println("ran task " + name);
            done.countDown();
        }
    }

    public static void main(String[] args) throws Exception {
        LocalServiceTestHelper appEngine = new LocalServiceTestHelper(
                new LocalTaskQueueTestConfig().setQueueXmlPath("src/test/resources/queue.xml"));
        appEngine.setUp();
        try {
            PropertiesConfiguration settings = new PropertiesConfiguration();
            // crawler.properties must be on the classpath; a missing resource gives a null stream,
            // which InputStreamReader refuses with a NullPointerException.
            settings.read(new InputStreamReader(QueueExample.class.getResourceAsStream("/crawler.properties")));
            CrawlEnvironment env = new CrawlEnvironment(settings, QueueExample.class.getResourceAsStream("/queue.xml"));
            CrawlStateStore store = env.getStateStore();

            QueueConfig fast = store.findTaskByName("fast");
            for (String name : new String[] {"one", "two", "three"}) {
                store.getCounter("fast").pushTask(fast, new PrintTask(name));
            }
            // The result of await is ignored, so after two minutes the program goes on even if not
            // all three tasks ran.
            done.await(2, TimeUnit.MINUTES);
            store.getCounter("fast").shutdown();

            store.registerJob(new QueueTask2("fast", "/crawl/page", HttpMethod.POST, null));
            int count = LocalTaskQueueTestConfig.getLocalTaskQueue().getQueueStateInfo().get("fast").getCountTasks();
            System.out.println("App Engine queue 'fast' holds " + count + " task(s)");

            new CrawlerCronJob(env).execute(new ScheduleBean());
            System.out.println("crawler cron job ran");
        } finally {
            appEngine.tearDown();
        }
    }
}
