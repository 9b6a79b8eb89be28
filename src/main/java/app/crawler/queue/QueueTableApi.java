package app.crawler.queue;

import com.soso.crawler.model.Crawler_QueueTable;

import java.util.List;

/**
 * The queue table: queue rows kept in the data store.
 */
public interface QueueTableApi {

    boolean isAvailable();

    boolean queueExists(String queueName);

    Long createQueue(Crawler_QueueTable queue);

    boolean deleteQueue(Long id);

    boolean updateQueue(Crawler_QueueTable queue);

    List<Crawler_QueueTable> listQueues();
}
