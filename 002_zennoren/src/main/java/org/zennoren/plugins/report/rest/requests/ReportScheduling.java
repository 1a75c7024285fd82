/*
 * Value type for a report's email scheduling settings, read from and written to JSON under the
 * snake_case property names. Jackson deserializes through create, which passes every field into
 * the builder returned by builder(), so objects built from JSON and from code take the same path.
 * toBuilder starts from an existing instance so single fields can be changed.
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
public abstract class ReportScheduling {

    /**
     * Frequency names declared next to the settings; the frequency property below is held as plain
     * text, so this layer accepts any string.
     */
    public enum FrequencyTypes {
        DAILY,
        WEEKLY,
        MONTHLY
    }

    /**
     * A primitive, so it is never null, and the only property AutoValue requires to be set before
     * build.
     */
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

    /**
     * Presets active to false and both receiver lists to empty lists, so a schedule built in code
     * without receivers yields empty lists rather than null.
     */
    public static Builder builder() {
        return new AutoValue_ReportScheduling.Builder()
                .active(false)
                .userReceivers(new ArrayList<>())
                .emailReceivers(new ArrayList<>());
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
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
     * Each argument is set after builder()'s defaults, so a JSON body without "user_receivers"
     * ends up with null there, not the empty list. A missing "active" arrives as false under
     * Jackson's default for primitives.
     */
    @JsonCreator
    public static ReportScheduling create(
            @JsonProperty("active") boolean active,
            @JsonProperty("frequency") String frequency,
            @JsonProperty("frequency_configuration") ReportFrequencyConfiguration frequency_configuration,
            @JsonProperty("next_execution") ZonedDateTime nextExecution,
            @JsonProperty("email_subject") String emailSubject,
            @JsonProperty("email_body") String emailBody,
            @JsonProperty("user_receivers") List<String> userReceivers,
            @JsonProperty("email_receivers") List<String> emailReceivers) {
        return ReportScheduling.builder().active(active)
                .frequency(frequency)
                .frequencyConfiguration(frequency_configuration)
                .nextExecution(nextExecution)
                .emailSubject(emailSubject)
                .emailBody(emailBody)
                .userReceivers(userReceivers)
                .emailReceivers(emailReceivers).build();
    }


}
