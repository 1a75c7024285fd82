/*
 * Describes when and to whom a report is sent: an active flag, a frequency name with its
 * configuration, the next run time, the email subject and body, and lists of user and email
 * receivers. Instances come from the builder, used directly, through toBuilder for modified
 * copies, or through create when Jackson reads JSON. Every property except the primitive active
 * flag may be null.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

@AutoValue
@JsonAutoDetect
public abstract class ReportScheduling{
    @JsonProperty("active")
    public abstract boolean active();

    @JsonProperty("frequency")
    @Nullable
    public abstract String frequency();

    @JsonProperty("frequency_configuration")
    @Nullable
    public abstract ReportFrequencyConfiguration frequencyConfiguration();

    @JsonProperty("next_execution")
    @Nullable
    public abstract ZonedDateTime nextExecution();

    @JsonProperty("email_subject")
    @Nullable
    public abstract String emailSubject();

    @JsonProperty("email_body")
    @Nullable
    public abstract String emailBody();

    @JsonProperty("user_receivers")
    @Nullable
    public abstract List<String> userReceivers();

    @JsonProperty("email_receivers")
    @Nullable
    public abstract List<String> emailReceivers();

    public enum FrequencyTypes{
        HOURLY,
        DAILY,
        WEEKLY,
        MONTHLY
    }

    /**
     * Sets active to false and both receiver lists to new empty ArrayLists. A schedule built
     * without setting them is therefore inactive, with empty, mutable receiver lists rather than
     * nulls.
     */
    public static Builder builder() {
        return new AutoValue_ReportScheduling.Builder()
                .active(false)
                .userReceivers(new ArrayList<>())
                .emailReceivers(new ArrayList<>());
    }

    /**
     * Returns a builder preloaded with this instance's values, for making an altered copy while
     * this one stays unchanged.
     */
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder{
        public abstract Builder active(boolean active);

        public abstract Builder frequency(String frequency);

        public abstract Builder frequencyConfiguration(ReportFrequencyConfiguration frequencyConfiguration);

        public abstract Builder nextExecution(ZonedDateTime nextExecution);

        public abstract Builder emailSubject(String emailSubject);

        public abstract Builder emailBody(String emailBody);

        public abstract Builder userReceivers(List<String> userReceivers);

        public abstract Builder emailReceivers(List<String> emailReceivers);

        public abstract ReportScheduling build();
    }

    /**
     * Every argument is set explicitly, which overwrites the builder's defaults. A null
     * user_receivers or email_receivers therefore yields a null list, not an empty one. A JSON
     * value absent for active arrives as a primitive boolean and cannot be null.
     */
    @JsonCreator
    public static ReportScheduling create(@JsonProperty("active") boolean active,
                                          @JsonProperty("frequency") String frequency,
                                          @JsonProperty("frequency_configuration") ReportFrequencyConfiguration frequency_configuration,
                                          @JsonProperty("next_execution") ZonedDateTime nextExecution,
                                          @JsonProperty("email_subject") String emailSubject,
                                          @JsonProperty("email_body") String emailBody,
                                          @JsonProperty("user_receivers") List<String> userReceivers,
                                          @JsonProperty("email_receivers") List<String> emailReceivers) {
        return ReportScheduling.builder()
                .active(active)
                .frequency(frequency)
                .frequencyConfiguration(frequency_configuration)
                .nextExecution(nextExecution)
                .emailSubject(emailSubject)
                .emailBody(emailBody)
                .userReceivers(userReceivers)
                .emailReceivers(emailReceivers)
                .build();
    }
}
