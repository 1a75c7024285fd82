/*
 * Models one report job run as an immutable AutoValue record that Jackson builds through its
 * builder and that is stored as a Mongo document. Every state change, such as toRunning or
 * toFailure, copies the record through toBuilder, overrides one or a few fields and returns the
 * new copy, leaving the original untouched. Attempts are kept in a list keyed by attempt number.
 * Merging replaces the entry with the same number and appends the new one, so list order follows
 * update order and readers sort by number to find the newest.
 */
package org.zennoren.plugins.report.history;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.base.Strings;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.graylog2.database.MongoEntity;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@AutoValue
@JsonDeserialize(builder = ReportHistory.Builder.class)
public abstract class ReportHistory implements MongoEntity {

    static final String FIELD_ID = "id";
    static final String FIELD_REPORT_ID = "report_id";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_GENERATED_AT = "generated_at";
    static final String FIELD_TIMERANGE = "timerange";
    static final String FIELD_ATTEMPTS = "attempts";
    static final String FIELD_RECIPIENTS = "recipients";

    /**
     * Builds the first record of a job: status STARTING, generation time taken in UTC at call
     * time, and no attempts. Time range and recipients are not set here but by later transitions
     * such as toRunning.
     */
    public static ReportHistory createStarting(String jobId, String reportId) {
        return Builder.create()
                .id(jobId)
                .reportId(reportId)
                .status(ReportStatus.STARTING)
                .generatedAt(ReportHistoryUtils.now())
                .attempts(List.of())
                .build();
    }

    @Override
    @JsonProperty(FIELD_ID)
    @Id
    @ObjectId
    public abstract String id();

    @JsonProperty(FIELD_REPORT_ID)
    public abstract String reportId();

    @JsonProperty(FIELD_STATUS)
    public abstract ReportStatus status();

    @JsonProperty(FIELD_GENERATED_AT)
    public abstract ZonedDateTime generatedAt();

    @JsonProperty(FIELD_TIMERANGE)
    @Nullable
    public abstract Optional<AbsoluteRange> timeRange();

    @JsonProperty(FIELD_ATTEMPTS)
    public abstract List<ReportAttempt> attempts();

    @JsonProperty(FIELD_RECIPIENTS)
    public abstract Optional<Set<String>> recipients();

    @JsonIgnore
    public Stream<ReportAttempt> sortedAttempts() {
        return attempts().stream()
                .sorted((a1, a2) -> a2.attempt() - a1.attempt());
    }

    @JsonIgnore
    public boolean hasAsset() {
        return asset().isPresent();
    }

    @JsonIgnore
    public Optional<String> asset() {
        // Walks attempts newest first and keeps only those that carry an asset, then returns the
        // first asset that is neither null nor empty. If attempt 3 holds an empty asset and
        // attempt 2 holds a file name, the result is attempt 2's name. The result is empty when no
        // attempt carries one.
        return sortedAttempts()
                .filter(attempt -> attempt instanceof HasAsset)
                .map(attempt -> (HasAsset) attempt)
                .map(HasAsset::asset)
                .filter(asset -> !Strings.isNullOrEmpty(asset))
                .findFirst();
    }

    /**
     * Copies every field into a builder; each transition method below starts from it.
     */
    abstract Builder toBuilder();

    @AutoValue.Builder
    public static abstract class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ReportHistory.Builder();
        }

        @JsonProperty(FIELD_ID)
        @ObjectId
        @Id
        public abstract Builder id(String id);

        @JsonProperty(FIELD_REPORT_ID)
        public abstract Builder reportId(String reportId);

        @JsonProperty(FIELD_STATUS)
        public abstract Builder status(ReportStatus status);

        @JsonProperty(FIELD_GENERATED_AT)
        public abstract Builder generatedAt(ZonedDateTime generatedAt);

        @JsonProperty(FIELD_TIMERANGE)
        public abstract Builder timeRange(Optional<AbsoluteRange> timeRange);

        @JsonProperty(FIELD_ATTEMPTS)
        public abstract Builder attempts(List<ReportAttempt> attempts);

        @JsonProperty(FIELD_RECIPIENTS)
        public abstract Builder recipients(Optional<Set<String>> recipients);

        public abstract ReportHistory build();
    }

    public ReportHistory updateAttempt(int attemptNo,
                                       Function<ReportAttempt, ReportAttempt> mapper,
                                       ReportAttempt defaultValue) {
        // Finds the attempt with the given number; if present the mapper transforms it, otherwise
        // defaultValue is used as is. The result replaces any same-numbered entry and goes last.
        // With attempts 1 and 2, updating 1 yields 2 followed by the mapped 1, while updating 3
        // appends the default after 1 and 2.
        var attempt = attempts().stream().filter(a -> a.attempt() == attemptNo).findFirst();
        var newAttempts = mergeAttempt(attempt.map(mapper).orElse(defaultValue));
        return withAttempts(newAttempts);
    }

    ReportHistory withAttempts(List<ReportAttempt> attempts) {
        return this.toBuilder()
                .attempts(attempts)
                .build();
    }

    ReportHistory withStatus(ReportStatus reportStatus) {
        return this.toBuilder()
                .status(reportStatus)
                .build();
    }

    /**
     * Moves to RUNNING and records the time range, the recipients and the attempt; a null
     * recipients set is stored as an empty Optional.
     */
    public ReportHistory toRunning(Optional<AbsoluteRange> timeRange, Set<String> recipients, ReportAttempt attempt) {
        return this.toBuilder()
                .status(ReportStatus.RUNNING)
                .timeRange(timeRange)
                .recipients(Optional.ofNullable(recipients))
                .attempts(mergeAttempt(attempt))
                .build();
    }

    private List<ReportAttempt> mergeAttempt(ReportAttempt attempt) {
        // Removes every entry with the new attempt's number before appending it, so afterwards
        // exactly one entry carries that number. Stream.toList returns an unmodifiable list.
        return Stream.concat(attempts().stream().filter(a -> a.attempt() != attempt.attempt()), Stream.of(attempt)).toList();
    }

    public ReportHistory toFailure() {
        return withStatus(ReportStatus.FAILURE);
    }

    public ReportHistory toGenerated() {
        return withStatus(ReportStatus.GENERATED);
    }

    public ReportHistory toSuccess(Set<String> recipients) {
        // Replaces recipients as well as status, and passing null stores an empty Optional. The
        // no-argument overload below keeps the stored recipients.
        return this.toBuilder()
                .recipients(Optional.ofNullable(recipients))
                .status(ReportStatus.SUCCESS)
                .build();
    }

    public ReportHistory toSuccess() {
        return this.toBuilder()
                .status(ReportStatus.SUCCESS)
                .build();
    }

    public ReportHistory toRetrying() {
        return withStatus(ReportStatus.RETRYING);
    }

    public ReportHistory toRetryingDelivery() {
        return withStatus(ReportStatus.RETRYING_DELIVERY);
    }

    public ReportHistory toDeliveryFailure() {
        return withStatus(ReportStatus.DELIVERY_FAILURE);
    }
}
