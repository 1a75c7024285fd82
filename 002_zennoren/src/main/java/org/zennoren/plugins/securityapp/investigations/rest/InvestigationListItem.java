/*
 * Immutable AutoValue record for one investigation: identity, archive flag, name, optional
 * priority, status and assignee, timestamps and an EvidenceCounts value. Jackson deserializes it
 * through the nested Builder, with each setter bound to the same JSON key as its accessor. Unlike
 * InvestigationDetails, it carries no evidence collections, only the EvidenceCounts value. Its id
 * is required.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@AutoValue
@JsonDeserialize(builder = InvestigationListItem.Builder.class)
public abstract class InvestigationListItem {

    /**
     * Public, so the accessor, the builder setter and code outside this class can all refer to the
     * same JSON key.
     */
    public static final String EVIDENCE_COUNTS = "evidence_counts";

    /**
     * Without Nullable, build() throws when id was never set.
     */
    @JsonProperty("id")
    @ObjectId
    @Id
    public abstract String id();

    @JsonProperty("archived")
    public abstract boolean archived();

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
     * Required, so input that lacks evidence_counts makes build() throw.
     */
    @JsonProperty(EVIDENCE_COUNTS)
    public abstract EvidenceCounts evidenceCounts();

    public static InvestigationListItem.Builder builder() {
        return InvestigationListItem.Builder.create();
    }

    /**
     * This builder has no ignoreUnknown setting, so how unknown JSON keys are handled depends on
     * the ObjectMapper's configuration.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static InvestigationListItem.Builder create() {
            return new AutoValue_InvestigationListItem.Builder();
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
         * The parameter is named modifiedAt, but the setter fills updated_at.
         */
        @JsonProperty("updated_at")
        public abstract Builder updatedAt(DateTime modifiedAt);

        @JsonProperty(EVIDENCE_COUNTS)
        public abstract Builder evidenceCounts(EvidenceCounts evidenceCounts);

        public abstract InvestigationListItem build();
    }
}
