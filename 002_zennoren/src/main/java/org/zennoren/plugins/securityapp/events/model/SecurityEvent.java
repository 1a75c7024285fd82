/*
 * Security-event record wrapping an EventDto with a workflow status, an owner, notes, recorded
 * metrics and a log of actions taken, with its field names shared by JSON and MongoDB mapping.
 * Instances come from three paths: create(EventDto) for a fresh NEW record, Jackson
 * deserialization through Builder.create and the annotated setters, or toBuilder() for changed
 * copies as in addActionTaken. Each path ends in Builder.build, which enforces eventId, event,
 * status and recordedMetrics. The path constants let queries reach nested event fields such as the
 * risk scores.
 */
package org.zennoren.plugins.securityapp.events.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.zennoren.events.event.EventDto;
import org.zennoren.plugins.securityapp.asset.NormalizedRiskScoreCalculator;
import org.graylog2.database.MongoEntity;
import org.graylog2.security.html.HTMLSanitizerConverter;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@AutoValue
@JsonDeserialize(builder = SecurityEvent.Builder.class)
public abstract class SecurityEvent implements MongoEntity {
    public static final String FIELD_ID = "id";
    public static final String FIELD_EVENT_ID = "event_id";
    public static final String FIELD_EVENT = "event";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_OPENED_AT = "opened_at";
    public static final String FIELD_CLOSED_AT = "closed_at";
    public static final String FIELD_UPDATED_AT = "updated_at";
    public static final String FIELD_OWNER = "owner";
    public static final String FIELD_NOTES = "notes";
    /**
     * Written only from isSecurityEvent(). The builder has no setter for it, and ignoreUnknown
     * drops it when reading back.
     */
    public static final String FIELD_IS_SECURITY_EVENT = "is_security_event";
    public static final String FIELD_RECORDED_METRICS = "recorded_metrics";
    public static final String FIELD_RISK_SCORE = "risk_score";
    public static final String FIELD_ACTIONS_TAKEN = "actions_taken";
    /**
     * The trailing dot lets concatenation produce nested paths, e.g. "event." + "scores.raw_risk"
     * gives "event.scores.raw_risk".
     */
    public static final String EVENT_SUB_DOC = "event." ;
    public static final String FIELD_EVENT_TIMESTAMP = "event.timestamp";
    public static final String RAW_RISK_PATH = "scores.raw_risk";
    public static final String NORMALIZED_RISK_PATH = "scores.normalized_risk";
    public static final String EVENT_RISK_SCORE_PATH = EVENT_SUB_DOC + RAW_RISK_PATH;
    public static final String EVENT_NORMALIZED_RISK_SCORE_PATH = EVENT_SUB_DOC + NORMALIZED_RISK_PATH;
    public static final String EVENT_RISK_SCORE_TYPE = "double";

    public enum Status {
        NEW, INVESTIGATING, FALSE_POSITIVE, CLOSED;

        @JsonCreator
        public static Status create(String value) {
            return switch (value.toUpperCase(Locale.ROOT)) {
                case "NEW" -> NEW;
                case "INVESTIGATING" -> INVESTIGATING;
                case "FALSE_POSITIVE" -> FALSE_POSITIVE;
                case "CLOSED" -> CLOSED;
                default -> throw new IllegalArgumentException("Unknown status: " + value);
            };
        }
    }

    @ObjectId
    @Id
    @Nullable
    @Override
    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_EVENT_ID)
    public abstract String eventId();

    @JsonProperty(FIELD_EVENT)
    public abstract EventDto event();

    @JsonProperty(FIELD_STATUS)
    public abstract Status status();

    @Nullable
    @JsonProperty(FIELD_OPENED_AT)
    public abstract DateTime openedAt();

    @Nullable
    @JsonProperty(FIELD_CLOSED_AT)
    public abstract DateTime closedAt();

    @Nullable
    @JsonProperty(FIELD_UPDATED_AT)
    public abstract DateTime updatedAt();

    @Nullable
    @JsonProperty(FIELD_OWNER)
    public abstract String owner();

    @Nullable
    @JsonSerialize(converter = HTMLSanitizerConverter.class)
    @JsonProperty(FIELD_NOTES)
    public abstract String notes();

    @JsonProperty(FIELD_RECORDED_METRICS)
    public abstract Set<String> recordedMetrics();

    @Nullable
    @JsonProperty(FIELD_ACTIONS_TAKEN)
    public abstract List<ActionTaken> actionsTaken();

    /**
     * The returned builder already has an empty recordedMetrics, so callers must still supply
     * eventId, event and status.
     */
    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Builder {
        @ObjectId
        @Id
        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_EVENT_ID)
        public abstract Builder eventId(String eventId);

        @JsonProperty(FIELD_EVENT)
        public abstract Builder event(EventDto event);

        @JsonProperty(FIELD_STATUS)
        public abstract Builder status(Status status);

        @JsonProperty(FIELD_OPENED_AT)
        public abstract Builder openedAt(DateTime openedAt);

        @JsonProperty(FIELD_CLOSED_AT)
        public abstract Builder closedAt(DateTime closedAt);

        @JsonProperty(FIELD_UPDATED_AT)
        public abstract Builder updatedAt(DateTime updatedAt);

        @JsonProperty(FIELD_OWNER)
        public abstract Builder owner(String owner);

        @JsonProperty(FIELD_NOTES)
        public abstract Builder notes(String notes);

        @JsonProperty(FIELD_RECORDED_METRICS)
        public abstract Builder recordedMetrics(Set<String> recordedMetrics);

        @JsonProperty(FIELD_ACTIONS_TAKEN)
        public abstract Builder actionsTaken(List<ActionTaken> actionsTaken);

        public abstract SecurityEvent build();

        @JsonCreator
        public static Builder create() {
            // Presetting an empty set lets stored documents without recorded_metrics still pass
            // build()'s required check.
            return new AutoValue_SecurityEvent.Builder().recordedMetrics(Collections.emptySet());
        }
    }

    /**
     * True only once an id has been assigned; create() leaves id null, so a new record reports
     * false here.
     */
    @JsonProperty(FIELD_IS_SECURITY_EVENT)
    public boolean isSecurityEvent() {
        return id() != null;
    }

    @JsonIgnore
    public static SecurityEvent create(EventDto dto) {
        // The dto's own scores map is changed in place. normalized_risk is added only when
        // raw_risk is present and normalized_risk is absent, and an existing normalized value is
        // kept.
        Map<String, Double> scores = dto.scores();
        if (scores.containsKey("raw_risk")  && !scores.containsKey("normalized_risk")) {
            scores.put("normalized_risk", NormalizedRiskScoreCalculator.calculate(scores.get("raw_risk")));
        }

        // updatedAt starts as the event's timestamp and status as NEW. The id, openedAt, closedAt,
        // owner, notes and actionsTaken fields stay null, and recordedMetrics is empty.
        return SecurityEvent.builder()
                .eventId(dto.id())
                .event(dto)
                .updatedAt(dto.eventTimestamp())
                .status(Status.NEW)
                .build();
    }

    @JsonIgnore
    public SecurityEvent addActionTaken(ActionTaken actionTaken) {
        // Copying into a fresh ArrayList leaves this instance's list untouched and copes with a
        // null list. For example, null becomes [] and then [actionTaken].
        final List<ActionTaken> updated = new ArrayList<>(Objects.requireNonNullElseGet(actionsTaken(), List::of));

        updated.add(actionTaken);

        // Returns a new instance and leaves this one unchanged, so the caller must use or store
        // the result.
        return toBuilder().actionsTaken(updated).build();
    }
}
