package org.zennoren.plugins.license.drawdown.traffic;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.ZonedDateTime;
import java.util.Map;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.system.traffic.TrafficCounterService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the output traffic that a drawdown contract consumes. Each finished hour of cluster output
 * traffic is recorded once as "active". A checkout collects all recorded traffic, marking it
 * "inactive", and once the license manager has answered the inactive records are deleted; if the
 * checkout fails they are collected again by the next one.
 */
@Singleton
public class DrawdownLicenseTrafficService {
    private static final Logger LOG = LoggerFactory.getLogger(DrawdownLicenseTrafficService.class);

    public static final String COLLECTION_NAME = "drawdown_license_traffic";
    static final String FIELD_BUCKET = "bucket";
    static final String FIELD_TRAFFIC = "traffic";
    static final String FIELD_ACTIVE = "active";

    private final MongoCollection<Document> collection;
    private final TrafficCounterService trafficCounterService;
    private final RemainingTrafficDbService remainingTrafficDbService;

    @Inject
    public DrawdownLicenseTrafficService(MongoConnection mongoConnection,
                                         TrafficCounterService trafficCounterService,
                                         RemainingTrafficDbService remainingTrafficDbService) {
        this.collection = mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME);
        this.collection.createIndex(Indexes.ascending(FIELD_BUCKET), new IndexOptions().unique(true));
        this.trafficCounterService = trafficCounterService;
        this.remainingTrafficDbService = remainingTrafficDbService;
    }

    /**
     * Records the finished hours of the last day that are not recorded yet. The running hour is
     * left for a later run, as its count still grows.
     */
    public void recordTraffic() {
        final DateTime currentHour = DateTime.now(DateTimeZone.UTC).hourOfDay().roundFloorCopy();
        final TrafficCounterService.TrafficHistogram histogram =
                trafficCounterService.clusterTrafficOfLastDays(Duration.standardDays(1), TrafficCounterService.Interval.HOURLY);
        for (Map.Entry<DateTime, Long> bucket : histogram.output().entrySet()) {
            final long bucketMillis = bucket.getKey().getMillis();
            if (bucketMillis >= currentHour.getMillis()
                    || collection.find(Filters.eq(FIELD_BUCKET, bucketMillis)).first() != null) {
                continue;
            }
            collection.insertOne(new Document(FIELD_BUCKET, bucketMillis)
                    .append(FIELD_TRAFFIC, bucket.getValue())
                    .append(FIELD_ACTIVE, true));
            LOG.debug("Recorded {} bytes of traffic for {}", bucket.getValue(), bucket.getKey());
        }
    }

    /**
     * Marks all recorded traffic as collected and returns its sum in bytes, including traffic that
     * an earlier, failed checkout collected.
     */
    public long collectTraffic() {
        collection.updateMany(Filters.eq(FIELD_ACTIVE, true), Updates.set(FIELD_ACTIVE, false));
        long sum = 0L;
        for (Document document : collection.find(Filters.eq(FIELD_ACTIVE, false))) {
            sum += ((Number) document.get(FIELD_TRAFFIC)).longValue();
        }
        return sum;
    }

    /**
     * Deletes the collected traffic once it has been reported.
     */
    public void deleteInactive() {
        collection.deleteMany(Filters.eq(FIELD_ACTIVE, false));
    }

    public void updateRemainingTraffic(long remainingTraffic, ZonedDateTime now, String contractId) {
        remainingTrafficDbService.save(RemainingTrafficDto.create(contractId, now, remainingTraffic));
    }
}
