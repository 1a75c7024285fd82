/*
 * Maps one stored remaining-traffic entry; the two factories accept either raw milliseconds or a
 * zoned time, and time() turns the milliseconds back into a UTC time.
 */
package org.zennoren.plugins.license.drawdown.traffic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * The traffic a drawdown contract had left at one checkout. The time is kept as epoch
 * milliseconds so that stored entries sort by time.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RemainingTrafficDto(@JsonProperty(FIELD_CONTRACT_ID) String contractId,
                                  @JsonProperty(FIELD_TIMESTAMP) long timestamp,
                                  @JsonProperty(FIELD_REMAINING_TRAFFIC) long remainingTraffic) {
    public static final String FIELD_CONTRACT_ID = "contract_id";
    public static final String FIELD_TIMESTAMP = "timestamp";
    public static final String FIELD_REMAINING_TRAFFIC = "remaining_traffic";

    /**
     * Jackson reads stored entries through this factory; ignoreUnknown lets extra stored fields,
     * such as the database's _id, pass without error.
     */
    @JsonCreator
    public static RemainingTrafficDto create(@JsonProperty(FIELD_CONTRACT_ID) String contractId,
                                             @JsonProperty(FIELD_TIMESTAMP) long timestamp,
                                             @JsonProperty(FIELD_REMAINING_TRAFFIC) long remainingTraffic) {
        return new RemainingTrafficDto(contractId, timestamp, remainingTraffic);
    }

    /**
     * Keeps only the instant, dropping the zone and truncating anything below a millisecond, so a
     * time at UTC+02:00 comes back from time() as the same instant with a UTC clock two hours
     * lower.
     */
    public static RemainingTrafficDto create(String contractId, ZonedDateTime time, long remainingTraffic) {
        return new RemainingTrafficDto(contractId, time.toInstant().toEpochMilli(), remainingTraffic);
    }

    /**
     * Ignored by Jackson, so the derived time is not written as an extra field next to timestamp.
     */
    @JsonIgnore
    public ZonedDateTime time() {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneOffset.UTC);
    }
}
