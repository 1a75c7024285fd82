/*
 * Immutable record of one archiving attempt for an index: its outcome, archive date, message and
 * whether it still counts as an active error. Jackson writes it under the JsonProperty names held
 * in the constants and reads it back through Builder. The outcome service builds its MongoDB
 * queries from the same constants, and the id maps to the document's ObjectId.
 */
package org.zennoren.plugins.archive.outcome;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@JsonDeserialize(builder = ArchiveOutcomeDTO.Builder.class)
@AutoValue
public abstract class ArchiveOutcomeDTO {

    /**
     * These constants are the stored field names, and queries elsewhere are built from them, so
     * renaming one changes both the document layout and the queries.
     */
    public static final String ID = "id";
    public static final String OUTCOME = "outcome";
    public static final String INDEX_NAME = "index_name";
    public static final String ARCHIVE_DATE = "archive_date";
    public static final String MESSAGE = "message";
    public static final String ACTIVE_ERROR = "active_error";

    public enum Outcome {
        SUCCEEDED,
        FAILED,
        CANCELLED
    }

    /**
     * Nullable, so an outcome can be built without an id; the Id and ObjectId annotations map it
     * to _id, stored as an ObjectId.
     */
    @Id
    @ObjectId
    @Nullable
    @JsonProperty(ID)
    public abstract String id();

    @JsonProperty(OUTCOME)
    public abstract Outcome outcome();

    @JsonProperty(INDEX_NAME)
    public abstract String indexName();

    @JsonProperty(ARCHIVE_DATE)
    public abstract DateTime archiveDate();

    @JsonProperty(MESSAGE)
    public abstract String message();

    /**
     * True while this failure still counts toward the index's notification; the service sets it to
     * false rather than deleting the entry.
     */
    @JsonProperty(ACTIVE_ERROR)
    public abstract boolean activeError();


    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public static abstract class Builder {
        /**
         * Deserialisation starts from this empty builder and then fills it through the annotated
         * setters.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ArchiveOutcomeDTO.Builder();
        }

        @ObjectId
        @Id
        @JsonProperty(ID)
        public abstract Builder id(String id);

        @JsonProperty(OUTCOME)
        public abstract Builder outcome(Outcome outcome);

        @JsonProperty(INDEX_NAME)
        public abstract Builder indexName(String indexName);

        @JsonProperty(ARCHIVE_DATE)
        public abstract Builder archiveDate(DateTime archiveDate);

        @JsonProperty(MESSAGE)
        public abstract Builder message(String message);

        @JsonProperty(ACTIVE_ERROR)
        public abstract Builder activeError(boolean activeError);

        public abstract ArchiveOutcomeDTO build();
    }
}
