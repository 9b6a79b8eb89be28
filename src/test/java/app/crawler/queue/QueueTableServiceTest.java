/*
 * Checks that QueueTableService keeps rows of the queue table and the live QueueConfig in the
 * state store in step: creating, updating and deleting a row each change the matching queue, and a
 * second row with a name already taken is refused.
 */
package app.crawler.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soso.crawler.model.Crawler_QueueTable;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class QueueTableServiceTest {
    private CrawlEnvironment env;
    private QueueTableApi table;

    @BeforeEach
    void setUp() {
        env = new CrawlEnvironment(new BaseConfiguration(), getClass().getResourceAsStream("/queue.xml"));
        table = new QueueTableService(env);
    }

    /**
     * Every row uses rate unit s, bucket size 4 and max concurrent 2; the first test expects rate
     * 5 to become 5 tasks per period 1.
     */
    private static Crawler_QueueTable row(String name, int rate) {
        Crawler_QueueTable queue = new Crawler_QueueTable();
        queue.setName(name);
        queue.setRate(rate);
        queue.setRateUnit("s");
        queue.setBucketSize(4);
        queue.setMaxConcurrent(2);
        return queue;
    }

    private List<Crawler_QueueTable> listed(String name) {
        // Filters by name so only the rows under test are counted.
        return table.listQueues().stream().filter(queue -> name.equals(queue.getName())).collect(Collectors.toList());
    }

    @Test
    void createUpdateDeleteAndList() {
        Long id = table.createQueue(row("mail", 5));
        assertNotNull(id);
        List<Crawler_QueueTable> rows = listed("mail");
        assertEquals(1, rows.size());
        assertEquals(id, rows.get(0).getId());
        assertNotNull(rows.get(0).getCreateDate());
        assertTrue(table.queueExists("mail"));
        QueueConfig mail = env.getStateStore().findTaskByName("mail");
        assertEquals(5, mail.getRateCount());
        assertEquals(1, mail.getRatePeriod());
        assertEquals(4, mail.getBucketSize());

        Crawler_QueueTable listedRow = rows.get(0);
        // Changing the rate must also change the state store's QueueConfig, not just the row, and
        // stamp updateDate.
        listedRow.setRate(10);
        assertTrue(table.updateQueue(listedRow));
        Crawler_QueueTable stored = listed("mail").get(0);
        assertEquals(10, stored.getRate());
        assertNotNull(stored.getUpdateDate());
        assertEquals(10, env.getStateStore().findTaskByName("mail").getRateCount());

        // Deletion is by id, after which the name no longer exists.
        assertTrue(table.deleteQueue(id));
        assertFalse(table.queueExists("mail"));
        assertEquals(0, listed("mail").size());
    }

    @Test
    void secondQueueOfTheSameNameIsRefused() {
        assertNotNull(table.createQueue(row("twice", 1)));
        // A duplicate name gives null instead of an id, and the first row keeps its rate of 1.
        assertNull(table.createQueue(row("twice", 2)));
        List<Crawler_QueueTable> rows = listed("twice");
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).getRate());
    }
}
