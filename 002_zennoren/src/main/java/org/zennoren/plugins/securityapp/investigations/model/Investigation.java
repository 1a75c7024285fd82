/*
 * Immutable, Mongo-stored record of an investigation, read from and written to JSON through
 * Builder. Builder.create starts with an empty mutable recorded-metrics set. Every other property
 * not marked nullable, including searches, dashboards, events, logs and notes, must be set before
 * build. The id may be null, is kept as an ObjectId in storage, and is returned as a string by the
 * accessor.
 */
package org.zennoren.plugins.securityapp.investigations.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.annotation.Nullable;
import org.joda.time.DateTime;
import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A stored investigation with its evidence (searches, dashboards, events, logs) and notes.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = Investigation.Builder.class)
public abstract class Investigation implements MongoEntity {
    @JsonProperty("id")
    @Id
    @ObjectId
    @Nullable
    @Override
    public abstract String id();

    /**
     * Primitive, so it can never be null, yet build still requires it to be set explicitly.
     */
    @JsonProperty("archived")
    public abstract boolean archived();

    @JsonProperty("name")
    public abstract String name();

    /**
     * Boxed, so "no priority" can be told apart from any number.
     */
    @JsonProperty("priority")
    @Nullable
    public abstract Integer priority();

    @JsonProperty("status")
    @Nullable
    public abstract String status();

    @JsonProperty("assigned_to")
    @Nullable
    public abstract String assignedTo();

    @JsonProperty("created_at")
    public abstract DateTime createdAt();

    @JsonProperty("updated_at")
    public abstract DateTime updatedAt();

    @JsonProperty("searches")
    public abstract Set<String> searches();

    @JsonProperty("dashboards")
    public abstract Set<String> dashboards();

    @JsonProperty("events")
    public abstract Set<String> events();

    /**
     * EvidenceLog values compare by id, index and timestamp. The same log id with a different
     * timestamp therefore counts as a separate entry.
     */
    @JsonProperty("logs")
    public abstract Set<EvidenceLog> logs();

    /**
     * Unlike the evidence sets, this is a list, so notes keep their order and duplicates are
     * allowed.
     */
    @JsonProperty("notes")
    public abstract List<Note> notes();

    @JsonProperty("recorded_metrics")
    public abstract Set<String> recordedMetrics();

    @JsonProperty("summary")
    @Nullable
    public abstract String summary();

    /**
     * Nullable, and set independently of summary.
     */
    @JsonProperty("summary_updated_at")
    @Nullable
    public abstract DateTime summaryUpdatedAt();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Only recordedMetrics gets a default, so JSON without recorded_metrics still builds.
            // The default is a HashSet, so the built investigation holds a mutable set unless a
            // setter replaced it.
            return new AutoValue_Investigation.Builder()
                    .recordedMetrics(new HashSet<>());
        }

        /**
         * Carries the same id annotations as the getter, so the ObjectId mapping also applies when
         * reading through the builder.
         */
        @JsonProperty("id")
        @Id
        @ObjectId
        public abstract Builder id(@Nullable String id);

        @JsonProperty("archived")
        public abstract Builder archived(boolean archived);

        @JsonProperty("name")
        public abstract Builder name(String name);

        @JsonProperty("priority")
        public abstract Builder priority(@Nullable Integer priority);

        @JsonProperty("status")
        public abstract Builder status(@Nullable String status);

        @JsonProperty("assigned_to")
        public abstract Builder assignedTo(@Nullable String assignedTo);

        @JsonProperty("created_at")
        public abstract Builder createdAt(DateTime createdAt);

        @JsonProperty("updated_at")
        public abstract Builder updatedAt(DateTime updatedAt);

        @JsonProperty("searches")
        public abstract Builder searches(Set<String> searches);

        @JsonProperty("dashboards")
        public abstract Builder dashboards(Set<String> dashboards);

        @JsonProperty("events")
        public abstract Builder events(Set<String> events);

        @JsonProperty("logs")
        public abstract Builder logs(Set<EvidenceLog> logs);

        @JsonProperty("notes")
        public abstract Builder notes(List<Note> notes);

        @JsonProperty("recorded_metrics")
        public abstract Builder recordedMetrics(Set<String> recordedMetrics);

        @JsonProperty("summary")
        public abstract Builder summary(@Nullable String summary);

        @JsonProperty("summary_updated_at")
        public abstract Builder summaryUpdatedAt(@Nullable DateTime summaryUpdatedAt);

        public abstract Investigation build();
    }
}
