package org.zennoren.plugins.license.drawdown.traffic;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Sorts;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.TreeMap;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.joda.time.Duration;

/**
 * The remaining traffic of the drawdown contracts after each checkout, in the
 * "drawdown_remaining_traffic" collection.
 */
public class RemainingTrafficDbService {
    public static final String COLLECTION_NAME = "drawdown_remaining_traffic";

    private final MongoCollection<RemainingTrafficDto> collection;

    @Inject
    public RemainingTrafficDbService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.nonEntityCollection(COLLECTION_NAME, RemainingTrafficDto.class);
        this.collection.createIndex(Indexes.descending(RemainingTrafficDto.FIELD_TIMESTAMP));
    }

    public void save(RemainingTrafficDto remainingTraffic) {
        collection.insertOne(remainingTraffic);
    }

    /**
     * The newest entry of any contract, or null when nothing was recorded.
     */
    @Nullable
    public RemainingTrafficDto findLast() {
        return collection.find().sort(Sorts.descending(RemainingTrafficDto.FIELD_TIMESTAMP)).first();
    }

    public long deleteByContractId(String contractId) {
        return collection.deleteMany(Filters.eq(RemainingTrafficDto.FIELD_CONTRACT_ID, contractId)).getDeletedCount();
    }

    /**
     * The remaining traffic at the end of each UTC day of the given period, keyed by the start of
     * the day. Without includeToday the current day is left out.
     */
    public Map<ZonedDateTime, Long> remainingOfLastDays(Duration duration, boolean includeToday) {
        final ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        final ZonedDateTime startOfToday = now.truncatedTo(ChronoUnit.DAYS);
        final ZonedDateTime from = now.minus(java.time.Duration.ofMillis(duration.getMillis()));
        final ZonedDateTime to = includeToday ? now : startOfToday;

        final Map<ZonedDateTime, Long> result = new TreeMap<>();
        collection.find(Filters.and(
                        Filters.gte(RemainingTrafficDto.FIELD_TIMESTAMP, from.toInstant().toEpochMilli()),
                        Filters.lt(RemainingTrafficDto.FIELD_TIMESTAMP, to.toInstant().toEpochMilli())))
                .sort(Sorts.ascending(RemainingTrafficDto.FIELD_TIMESTAMP))
                // Ascending order, so the last entry of a day is the one kept.
                .forEach(dto -> result.put(dto.time().truncatedTo(ChronoUnit.DAYS), dto.remainingTraffic()));
        return result;
    }
}
