// Stand-in for the host server's traffic counter: the server that loads the plug-ins is not part of this project.
package org.graylog2.system.traffic;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the cluster's traffic from the "traffic" collection, where the server counts, per node and
 * hour bucket, the bytes received (input), written out (output), decoded and indexed
 * (input_indexed).
 */
@Singleton
public class TrafficCounterService {
    public static final String COLLECTION_NAME = "traffic";

    public enum Interval {
        HOURLY, DAILY
    }

    /** Bytes per bucket start between from and to. */
    public record TrafficHistogram(DateTime from,
                                   DateTime to,
                                   Map<DateTime, Long> input,
                                   Map<DateTime, Long> output,
                                   Map<DateTime, Long> decoded,
                                   Map<DateTime, Long> inputIndexed) {
    }

    private final MongoCollection<Document> collection;

    @Inject
    public TrafficCounterService(MongoConnection mongoConnection) {
        this.collection = mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME);
    }

    /** The traffic of all nodes from now minus the duration until now, summed per hour or day. */
    public TrafficHistogram clusterTrafficOfLastDays(Duration duration, Interval interval) {
        final DateTime to = DateTime.now(DateTimeZone.UTC);
        final DateTime from = to.minus(duration);
        final Map<DateTime, Long> input = new TreeMap<>();
        final Map<DateTime, Long> output = new TreeMap<>();
        final Map<DateTime, Long> decoded = new TreeMap<>();
        final Map<DateTime, Long> inputIndexed = new TreeMap<>();
        for (Document document : collection.find(Filters.and(
                Filters.gte("bucket", from.hourOfDay().roundFloorCopy().toDate()),
                Filters.lte("bucket", to.toDate())))) {
            final DateTime hour = new DateTime(document.get("bucket", Date.class), DateTimeZone.UTC);
            final DateTime bucket = interval == Interval.DAILY ? hour.withTimeAtStartOfDay() : hour.hourOfDay().roundFloorCopy();
            add(input, bucket, document, "input");
            add(output, bucket, document, "output");
            add(decoded, bucket, document, "decoded");
            add(inputIndexed, bucket, document, "input_indexed");
        }
        return new TrafficHistogram(from, to, input, output, decoded, inputIndexed);
    }

    private static void add(Map<DateTime, Long> histogram, DateTime bucket, Document document, String field) {
        final Object value = document.get(field);
        final long bytes = value instanceof Number number ? number.longValue() : 0L;
        histogram.merge(bucket, bytes, Long::sum);
    }
}
