/*
 * Describes a registered forwarder as stored in the "forwarders" Mongo collection and exposed over
 * HTTP: identity, descriptive fields, timestamps, connection state, metrics and heartbeat
 * interval. Values are built through Builder, and Jackson deserialises through Builder.create().
 * Both code paths therefore start with an empty metrics set and a 0 heartbeat interval. The JSON
 * key constants tie accessors, builder setters and the @DbEntity field list to the same names.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.forwarder.db.model.metrics.MetricDto;
import org.graylog2.database.BuildableMongoEntity;
import org.graylog2.database.DbEntity;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * readableFields leaves out input_profile_id, metrics and heartbeat_interval_millis. Adding a
 * field here requires its exact stored name, hence the constants, with the Mongo _id spelled
 * literally.
 */
@DbEntity(
        collection = "forwarders",
        titleField = "title",
        readPermission = "forwarders:read",
        readableFields = {
                "_id",
                ForwarderDto.TITLE,
                ForwarderDto.DESCRIPTION,
                ForwarderDto.NODE_ID,
                ForwarderDto.HOSTNAME,
                ForwarderDto.VERSION,
                ForwarderDto.STATE,
                ForwarderDto.CREATED_AT,
                ForwarderDto.LAST_SEEN_AT
        }
)
@JsonAutoDetect
@JsonDeserialize(builder = ForwarderDto.Builder.class)
@AutoValue
@JsonView(ForwarderView.HttpView.class)
public abstract class ForwarderDto implements BuildableMongoEntity<ForwarderDto, ForwarderDto.Builder> {

    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String NODE_ID = "node_id";
    public static final String HOSTNAME = "hostname";
    public static final String VERSION = "version";
    public static final String INPUT_PROFILE_ID = "input_profile_id";
    public static final String CREATED_AT = "created_at";
    public static final String LAST_SEEN_AT = "last_seen_at";
    public static final String METRICS = "metrics";
    public static final String STATE = "state";
    public static final String HEARTBEAT_INTERVAL_MILLIS = "heartbeat_interval_millis";

    // Only two values; a forwarder built by ForwarderDtoFactory starts as DISCONNECTED.
    public enum State {
        CONNECTED,
        DISCONNECTED
    }

    @JsonProperty(TITLE)
    public abstract String title();

    @JsonProperty(DESCRIPTION)
    public abstract Optional<String> description();

    @JsonProperty(NODE_ID)
    public abstract String nodeId();

    @JsonProperty(HOSTNAME)
    public abstract Optional<String> hostname();

    @JsonProperty(VERSION)
    public abstract Optional<String> version();

    @JsonProperty(INPUT_PROFILE_ID)
    public abstract Optional<String> inputProfileId();

    @JsonProperty(LAST_SEEN_AT)
    public abstract DateTime lastSeenAt();

    @JsonProperty(CREATED_AT)
    public abstract DateTime createdAt();

    // Nullable, so readers must handle a missing state even though the factory always sets one.
    @JsonProperty(STATE)
    @Nullable
    public abstract State state();

    // Carries DBView while the class carries HttpView, so whether metrics are written depends on
    // the view the Jackson writer is given.
    @JsonProperty(METRICS)
    @JsonView(ForwarderView.DBView.class)
    public abstract Set<MetricDto> metrics();

    // Declared nullable although create() sets it to 0L, so null appears only if a caller or the
    // JSON explicitly sets it to null.
    @JsonProperty(HEARTBEAT_INTERVAL_MILLIS)
    @Nullable
    public abstract Long heartbeatIntervalMillis();


    // Delegates to Builder.create() so programmatic builders get the same defaults as deserialised
    // ones.
    public static ForwarderDto.Builder builder() {
        return Builder.create();
    }

    @Override
    public abstract ForwarderDto.Builder toBuilder();

    @AutoValue.Builder
    @JsonView(ForwarderView.HttpView.class)
    public abstract static class Builder implements BuildableMongoEntity.Builder<ForwarderDto, ForwarderDto.Builder> {
        @JsonCreator
        public static ForwarderDto.Builder create() {
            return new AutoValue_ForwarderDto.Builder()
                .metrics(Collections.emptySet())
                .heartbeatIntervalMillis(0L)
                ;
        }

        @Override
        @Id
        @ObjectId
        @JsonProperty(ID)
        public abstract ForwarderDto.Builder id(String id);

        @JsonProperty(TITLE)
        public abstract ForwarderDto.Builder title(String title);

        @JsonProperty(DESCRIPTION)
        public abstract ForwarderDto.Builder description(Optional<String> description);

        @JsonProperty(NODE_ID)
        public abstract ForwarderDto.Builder nodeId(String nodeId);

        @JsonProperty(HOSTNAME)
        public abstract ForwarderDto.Builder hostname(Optional<String> hostname);

        /**
         * Takes a plain nullable String while the accessor returns Optional<String>, unlike the
         * other Optional setters.
         */
        @JsonProperty(VERSION)
        public abstract ForwarderDto.Builder version(@Nullable String version);

        @JsonProperty(INPUT_PROFILE_ID)
        public abstract ForwarderDto.Builder inputProfileId(Optional<String> inputProfileId);

        @JsonProperty(LAST_SEEN_AT)
        public abstract ForwarderDto.Builder lastSeenAt(DateTime lastSeenAt);

        @JsonProperty(CREATED_AT)
        public abstract ForwarderDto.Builder createdAt(DateTime createdAt);

        @JsonProperty(STATE)
        public abstract ForwarderDto.Builder state (State state);

        @JsonProperty(METRICS)
        @JsonView(ForwarderView.DBView.class)
        public abstract ForwarderDto.Builder metrics (Set<MetricDto> metrics);

        @JsonProperty(HEARTBEAT_INTERVAL_MILLIS)
        public abstract ForwarderDto.Builder heartbeatIntervalMillis(Long heartbeatInterval);

        @Override
        public abstract ForwarderDto build();
    }
}
