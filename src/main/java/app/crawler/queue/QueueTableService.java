/*
 * Manages queue records by keeping two copies in step: Crawler_QueueTable rows in the data store,
 * and a name-keyed state-store entry holding rate, bucket size and concurrency. Create and update
 * write the row first and then record stats. Delete loads the row to learn its name, drops the
 * state entry, then deletes the row.
 */
package app.crawler.queue;

import com.soso.crawler.model.Crawler_QueueTable;

import java.util.Date;
import java.util.List;

public class QueueTableService implements QueueTableApi {

    private CrawlEnvironment context;

    public QueueTableService(CrawlEnvironment context) {
        this.context = context;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean queueExists(String queueName) {
        if (context.getStateStore().findTaskByName(queueName) != null) {
            return true;
        }
        return false;
    }

    @Override
    public Long createQueue(Crawler_QueueTable queue) {
        // Uniqueness is checked by name against the state store only; a known name returns null
        // and nothing is persisted.
        if (context.getStateStore().findTaskByName(queue.getName()) != null) {
            return null;
        }

        queue.setCreateDate(new Date());
        context.getDataStore().persist(queue);

        // Rate is written as value/unit, e.g. rate 10 and unit "s" give "10/s".
        String rateDesc = queue.getRate()+"/"+queue.getRateUnit();
        context.getStateStore().recordStats(queue.getName(), rateDesc, queue.getBucketSize(),
                queue.getMaxConcurrent(), null, null, null);

        return queue.getId();
    }

    @Override
    public boolean deleteQueue(Long id) {
        Crawler_QueueTable queue = (Crawler_QueueTable) context.getDataStore()
                .load(Crawler_QueueTable.class, id);
        context.getStateStore().removeTaskByName(queue.getName());
        context.getDataStore().delete(Crawler_QueueTable.class, id);
        return true;
    }

    @Override
    public boolean updateQueue(Crawler_QueueTable queue) {
        queue.setUpdateDate(new Date());
        // Stats are taken from the object update returns, not the argument.
        queue = (Crawler_QueueTable) context.getDataStore()
                .update(Crawler_QueueTable.class, queue.primaryKey(), queue);

        String rateDesc = queue.getRate()+"/"+queue.getRateUnit();
        context.getStateStore().recordStats(queue.getName(), rateDesc, queue.getBucketSize(),
                queue.getMaxConcurrent(), null, null, null);

        return true;
    }

    @Override
    public List<Crawler_QueueTable> listQueues() {
        String stmt = "select from "+Crawler_QueueTable.class.getName();
        return (List<Crawler_QueueTable>) context.getDataStore().query(stmt);
    }
}
