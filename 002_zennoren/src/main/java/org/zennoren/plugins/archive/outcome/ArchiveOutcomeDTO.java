/*
 * Describes one recorded result of archiving an index: whether it succeeded, failed or was
 * cancelled, which index, when, a message and whether it still counts as an active error.
 * Instances are immutable and made through Builder. Jackson reads stored documents by calling
 * Builder.create and then the setters named by the JSON property constants, and the mongojack
 * annotations map id to the document's ObjectId key. ArchiveOutcomeService saves these records,
 * filters and indexes them on index_name and active_error, and sorts them by archive_date.
 */
package org.zennoren.plugins.archive.outcome;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.graylog2.database.BuildableMongoEntity;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@AutoValue
@JsonDeserialize(builder = ArchiveOutcomeDTO.Builder.class)
public abstract class ArchiveOutcomeDTO implements BuildableMongoEntity<ArchiveOutcomeDTO, ArchiveOutcomeDTO.Builder> {

    /**
     * Only SUCCEEDED makes ArchiveOutcomeService.save clear the index's active errors; FAILED and
     * CANCELLED leave them as they are.
     */
    public enum Outcome {
        SUCCEEDED,
        FAILED,
        CANCELLED
    }

    /**
     * These names are both the JSON keys and the Mongo field names used in the service's filters
     * and indexes, so renaming one stops queries from matching documents already stored.
     */
    public static final String ID = "id";
    public static final String OUTCOME = "outcome";
    public static final String INDEX_NAME = "index_name";
    public static final String ARCHIVE_DATE = "archive_date";
    public static final String MESSAGE = "message";
    public static final String ACTIVE_ERROR = "active_error";

    @Override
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

    @JsonProperty(ACTIVE_ERROR)
    public abstract boolean activeError();

    public static ArchiveOutcomeDTO.Builder builder() {
        return Builder.create();
    }

    @Override
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder implements BuildableMongoEntity.Builder<ArchiveOutcomeDTO, Builder> {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ArchiveOutcomeDTO.Builder();
        }

        @Override
        @Id
        @ObjectId
        @JsonProperty(ID)
        public abstract Builder id(String id);

        @JsonProperty(OUTCOME)
        public abstract Builder outcome(Outcome outcome);

        @JsonProperty(INDEX_NAME)
        public abstract Builder indexName(String indexName);

        @JsonProperty(ARCHIVE_DATE)
        public abstract Builder archiveDate(DateTime date);

        @JsonProperty(MESSAGE)
        public abstract Builder message(String message);

        @JsonProperty(ACTIVE_ERROR)
        public abstract Builder activeError(boolean error);

        @Override
        public abstract ArchiveOutcomeDTO build();
    }
}
