/*
 * Turns an XML queue configuration into a map of QueueConfig objects keyed by queue name.
 * readConfigFile opens the file and hands the stream to parseConfig. parseConfig walks the
 * children of the first queue-entries element and reads their text fields. It converts the numeric
 * fields with Integer.valueOf and passes them to createQueueDefinition. That method fills a new
 * QueueConfig and calls parseRate, which reduces a rate string such as "10/m" to a count and
 * period pair.
 */
package app.crawler.queue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public abstract class AbstractQueueService {

    /**
     * A missing file surfaces as QueueConfigException. The opened stream is handed straight to
     * parseConfig and closed after it.
     */
    protected Map<String, QueueConfig> readConfigFile(String configFile) {
        File file = new File(configFile);

        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            return parseConfig(fileInputStream);
        } catch (IOException e) {
            throw new QueueConfigException(e);
        }
    }

    @SuppressWarnings("unchecked")
    protected Map<String, QueueConfig> parseConfig(InputStream fileStream) {
        Document document = null;
        SAXReader reader = new SAXReader();
        try {
            // no external entities or DTDs are loaded while reading the config
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // A failure to set a parser feature is rethrown as an unchecked RuntimeException
            // carrying only the message.
            throw new RuntimeException(e.getMessage());
        }
        try {
            document = reader.read(fileStream);
        } catch (DocumentException e) {
            // Malformed XML is likewise rethrown as a RuntimeException with the parser's message.
            throw new RuntimeException(e.getMessage());
        }
        // Takes the first queue-entries element anywhere in the document; without one the file
        // is a config error. If it has no content, the result is null rather than an empty map.
        Element queueEntries = (Element) document.selectSingleNode("//queue-entries");
        if (queueEntries == null) {
            throw new QueueConfigException("No queue-entries element.");
        }
        if (!queueEntries.hasContent()) {
            return null;
        }

        // A concurrent map rejects null keys and values; the name check below keeps the key
        // non-null, and createQueueDefinition always returns an object.
        Map<String, QueueConfig> entries = new ConcurrentHashMap<>();
        // Every child element is treated as a queue entry, whatever its tag name.
        for (Iterator<Element> it = queueEntries.elementIterator(); it.hasNext(); ) {
            Element entry = it.next();

            String queueName = null;
            String rate = null;
            String bucketSize = null;
            String maxConcurrent = null;
            String maxBackoff = null;
            String maxDoublings = null;
            String minBackOff = null;
            boolean retryParams = false;

            Element nameNode = entry.element("name");
            // getData yields the element's text, so the cast assumes a plain text node.
            queueName = nameNode != null ? (String) nameNode.getData() : null;
            // A missing or blank name aborts the whole parse rather than skipping the entry.
            if (queueName == null || "".equals(queueName.trim())) {
                throw new QueueConfigException("Queue name can't null.");
            }
            Element rateNode = entry.element("rate");
            rate = rateNode != null ? (String) rateNode.getData() : null;
            Element bucketSizeNode = entry.element("bucket-size");
            Element maxConcurrentNode = entry.element("max-concurrent-requests");
            bucketSize = bucketSizeNode != null ? (String) bucketSizeNode.getData() : null;

            maxConcurrent = maxConcurrentNode != null ? (String) maxConcurrentNode.getData() : null;

            Element retryNode = entry.element("retry-parameters");
            if (retryNode != null) {
                retryParams = true;
                // The backoff and doubling values are children of the retry-parameters element.
                Element backoffNode = retryNode.element("min-backoff-seconds");
                Element maxBackoffNode = retryNode.element("max-backoff-seconds");
                Element maxDoublingNode = retryNode.element("max-doublings");
                minBackOff = backoffNode != null ? (String) backoffNode.getData() : null;
                maxBackoff = maxBackoffNode != null ? (String) maxBackoffNode.getData() : null;
                maxDoublings = maxDoublingNode != null ? (String) maxDoublingNode.getData() : null;
            }

            // Integer.valueOf throws NumberFormatException on non-numeric text, including text
            // padded with spaces. Absent fields stay null. Parsed queues are always marked
            // persistent and not transient.
            QueueConfig queueConfig = createQueueDefinition(queueName, rate, bucketSize != null ? Integer.valueOf(bucketSize) : null, maxConcurrent != null ? Integer.valueOf(maxConcurrent) : null, maxBackoff != null ? Integer.valueOf(maxBackoff) : null, maxDoublings != null ? Integer.valueOf(maxDoublings) : null, minBackOff != null ? Integer.valueOf(minBackOff) : null, true, false, retryParams);

            // If two entries share a name, the later one replaces the earlier.
            entries.put(queueName, queueConfig);
        }
        return entries;
    }

    protected QueueConfig createQueueDefinition(String queueName, String rateExp, Integer bucketSize, Integer maxConcurrentRequests, Integer maxBackoffSeconds, Integer maxDoublings, Integer minBackoffSeconds, boolean persistent, boolean transientQueue, boolean hasRetryParams) {
        QueueConfig queueConfig = new QueueConfig(queueName);
        queueConfig.setRateSpec(rateExp);
        // The rate is normalised here, so rateCount and ratePeriod are derived from rateExp and
        // are not passed in.
        parseRate(queueConfig);
        queueConfig.setBucketSize(bucketSize);
        queueConfig.setMaxConcurrentRequests(maxConcurrentRequests);
        queueConfig.setMaxBackoffSeconds(maxBackoffSeconds);
        queueConfig.setMaxDoublings(maxDoublings);
        queueConfig.setMinBackoffSeconds(minBackoffSeconds);
        queueConfig.setPersistent(persistent);
        queueConfig.setTransient(transientQueue);
        queueConfig.setRetryParameters(hasRetryParams);
        return queueConfig;
    }

    /**
     * Reduces the spec to either one task per N seconds or N tasks per second, using integer
     * division.
     */
    private void parseRate(QueueConfig queueConfig) {
        if (queueConfig.getRateSpec() == null) {
            // A queue without a rate defaults to one task per minute.
            queueConfig.setRateSpec("1/m");
        }
        // The spec must have the form count/unit; without a slash, rates[1] throws
        // ArrayIndexOutOfBoundsException, and a non-numeric count throws NumberFormatException.
        String[] rates = queueConfig.getRateSpec().split("/");
        int rateCount = Integer.parseInt(rates[0]);
        int ratePeriod = 1;
        String unit = rates[1];
        // Units other than s, m or h leave the period at one second.
        if (!"s".equals(unit)) {
            if ("m".equals(unit)) {
                ratePeriod = 60;
            } else if ("h".equals(unit)) {
                ratePeriod = 3600;
            }
        }
        // Example: "10/m" gives 60/10 = 6, so one task every 6 seconds. "5/s" gives 1/5 = 0, so
        // the else branch keeps 5 per second. "100/m" gives 60/100 = 0, so 100/60 truncates to 1
        // per second. A count of 0 yields 0 per second.
        if (rateCount != 0 && ratePeriod / rateCount >= 1) {
            ratePeriod /= rateCount;
            rateCount = 1;
        } else {
            rateCount /= ratePeriod;
            ratePeriod = 1;
        }
        queueConfig.setRateCount(rateCount);
        queueConfig.setRatePeriod(ratePeriod);
    }
}
