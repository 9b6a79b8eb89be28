package app.crawler.queue;

import com.soso.common.cron.schedule.ScheduleBean;

/**
 * A job the cron host runs on its schedule.
 */
public abstract class AbstractCronJob {
    /**
     * Stored here only; subclasses cannot reach this private field.
     */
    private CrawlEnvironment context;

    public AbstractCronJob(CrawlEnvironment context) {
        this.context = context;
    }

    /**
     * Called on each firing of the job's schedule; subclasses supply the work.
     */
    public abstract void execute(ScheduleBean bean);
}
