/*
 * Holds how a report is sent: whether delivery is active, its schedules under the JSON key
 * "scheduling", an optional email subject and body, and the user and email receivers. Jackson
 * builds it through create, which replaces any absent list with an empty one. It then hands
 * everything to the AutoValue builder, whose defaults come from builder().
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Incoming JSON may carry next_execution; it is dropped because no property here receives it.
 */
@JsonAutoDetect
@JsonIgnoreProperties("next_execution")
@AutoValue
public abstract class ReportDelivery {
    @JsonProperty("active")
    public abstract boolean active();

    /**
     * The JSON field is named scheduling but holds DeliveryConfiguration entries;
     * setDeliveryConfiguration always stores exactly one.
     */
    @JsonProperty("scheduling")
    public abstract List<DeliveryConfiguration> deliveryConfiguration();

    @JsonProperty("email_subject")
    @Nullable
    public abstract String emailSubject();

    @JsonProperty("email_body")
    @Nullable
    public abstract String emailBody();

    @JsonProperty("user_receivers")
    public abstract List<String> userReceivers();

    @JsonProperty("email_receivers")
    public abstract List<String> emailReceivers();

    /**
     * These defaults mean a caller can build a delivery without setting any list: it is inactive,
     * with no schedules and empty receiver lists. The receiver defaults are new ArrayList
     * instances, while the schedule default is the shared immutable empty list.
     */
    public static Builder builder() {
        return new AutoValue_ReportDelivery.Builder()
                .active(false)
                .deliveryConfiguration(Collections.emptyList())
                .userReceivers(new ArrayList<>())
                .emailReceivers(new ArrayList<>())
                ;
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public static abstract class Builder {
        public abstract Builder active(boolean active);

        public abstract Builder deliveryConfiguration(List<DeliveryConfiguration> deliveryConfiguration);

        /**
         * Replaces any earlier schedules with a one-element immutable list built from the
         * frequency and its configuration.
         */
        public Builder setDeliveryConfiguration(FrequencyTypes frequency, ReportFrequencyConfiguration frequencyConfiguration) {
            return deliveryConfiguration(Collections.singletonList(DeliveryConfiguration.create(frequency, frequencyConfiguration)));
        }

        public abstract Builder emailSubject(String emailSubject);

        public abstract Builder emailBody(String emailBody);

        public abstract Builder userReceivers(List<String> userReceivers);

        public abstract Builder emailReceivers(List<String> emailReceivers);

        public abstract ReportDelivery build();
    }

    /**
     * Subject and body may stay null. Null lists become empty lists, so a delivery built here
     * never holds a null list.
     */
    @JsonCreator
    public static ReportDelivery create(@JsonProperty("active") boolean active,
                                        @Nullable @JsonProperty("scheduling") List<DeliveryConfiguration> deliveryConfiguration,
                                        @JsonProperty("email_subject") String emailSubject,
                                        @JsonProperty("email_body") String emailBody,
                                        @Nullable @JsonProperty("user_receivers") List<String> userReceivers,
                                        @Nullable @JsonProperty("email_receivers") List<String> emailReceivers) {
        return ReportDelivery.builder()
                .active(active)
                .deliveryConfiguration(nonNullList(deliveryConfiguration))
                .emailSubject(emailSubject)
                .emailBody(emailBody)
                .userReceivers(nonNullList(userReceivers))
                .emailReceivers(nonNullList(emailReceivers))
                .build();
    }

    private static <T> List<T> nonNullList(List<T> source) {
        return source != null ? source : Collections.emptyList();
    }
}
