/*
 * Immutable AutoValue value for one investigation together with its full evidence: linked searches
 * and dashboards, events, evidence logs, notes and associated assets, plus an optional summary and
 * optional counts. Jackson builds instances through the nested Builder, whose JSON property names
 * match the accessors, so the same snake_case keys are read and written. The MongoJack Id and
 * ObjectId annotations map id to the document's ObjectId. Code obtains a builder from builder() or
 * toBuilder(), sets properties and calls build().
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.events.event.EventDto;
import org.zennoren.plugins.securityapp.asset.model.AssetResponse;
import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@AutoValue
@JsonDeserialize(builder = InvestigationDetails.Builder.class)
public abstract class InvestigationDetails {

    /**
     * The only Nullable identifier in this pair of classes, so build() accepts an instance that
     * has no id yet.
     */
    @JsonProperty("id")
    @ObjectId
    @Id
    @Nullable
    public abstract String id();

    @JsonProperty("archived")
    public abstract boolean archived();

    /**
     * Accessors without Nullable are required: AutoValue's generated build() throws
     * IllegalStateException if any of them was never set.
     */
    @JsonProperty("name")
    public abstract String name();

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

    /**
     * The collection properties carry no Nullable mark, so each must be supplied, even if empty,
     * before build().
     */
    @JsonProperty("searches")
    public abstract List<ViewDetails> searches();

    @JsonProperty("dashboards")
    public abstract List<ViewDetails> dashboards();

    @JsonProperty("events")
    public abstract List<EventDto> events();

    /**
     * A Set rather than a List, so entries that EvidenceLog equality treats as equal collapse into
     * one and order is not preserved by contract.
     */
    @JsonProperty("logs")
    public abstract Set<EvidenceLog> logs();

    @JsonProperty("notes")
    public abstract List<NoteDetails> notes();

    @JsonProperty("associated_assets")
    public abstract List<AssetResponse> associatedAssets();

    @JsonProperty("summary")
    @Nullable
    public abstract String summary();

    @JsonProperty("summary_updated_at")
    @Nullable
    public abstract DateTime summaryUpdatedAt();

    /**
     * Set independently of the logs and events collections; nothing in this class derives these
     * counts from their sizes.
     */
    @JsonProperty("logs_count")
    @Nullable
    public abstract Integer logsCount();

    @JsonProperty("events_count")
    @Nullable
    public abstract Integer eventsCount();

    public static InvestigationDetails.Builder builder() {
        return InvestigationDetails.Builder.create();
    }

    /**
     * Returns a builder prefilled with this instance's values, so a copy can be made with some
     * properties changed.
     */
    @SuppressWarnings("unused")
    public abstract Builder toBuilder();

    /**
     * Unknown JSON keys are ignored during deserialization, so extra fields in the input don't
     * fail the read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * JsonCreator makes Jackson start each deserialization from an empty generated builder and
         * then call the annotated setters.
         */
        @JsonCreator
        public static InvestigationDetails.Builder create() {
            return new AutoValue_InvestigationDetails.Builder();
        }

        @JsonProperty("id")
        @ObjectId
        @Id
        public abstract Builder id(String id);

        @JsonProperty("archived")
        public abstract Builder archived(boolean archived);


        @JsonProperty("name")
        public abstract Builder name(String name);

        @JsonProperty("priority")
        public abstract Builder priority(Integer priority);


        @JsonProperty("status")
        public abstract Builder status(String status);

        @JsonProperty("assigned_to")
        public abstract Builder assignedTo(String assignedTo);


        @JsonProperty("created_at")
        public abstract Builder createdAt(DateTime createdAt);


        /**
         * The parameter is named modifiedAt, but the setter fills the updated_at property.
         */
        @JsonProperty("updated_at")
        public abstract Builder updatedAt(DateTime modifiedAt);

        @JsonProperty("searches")
        public abstract Builder searches(List<ViewDetails> searches);

        @JsonProperty("dashboards")
        public abstract Builder dashboards(List<ViewDetails> dashboards);

        @JsonProperty("events")
        public abstract Builder events(List<EventDto> events);

        @JsonProperty("logs")
        public abstract Builder logs(Set<EvidenceLog> logs);

        @JsonProperty("notes")
        public abstract Builder notes(List<NoteDetails> notes);

        @JsonProperty("associated_assets")
        public abstract Builder associatedAssets(List<AssetResponse> associatedAssets);

        @JsonProperty("summary")
        public abstract Builder summary(String summary);

        @JsonProperty("summary_updated_at")
        public abstract Builder summaryUpdatedAt(DateTime summaryUpdatedAt);

        @JsonProperty("logs_count")
        public abstract Builder logsCount(Integer logsCount);

        @JsonProperty("events_count")
        public abstract Builder eventsCount(Integer eventsCount);

        /**
         * Checks that every required property is set and returns the immutable instance.
         */
        public abstract InvestigationDetails build();
    }
}
