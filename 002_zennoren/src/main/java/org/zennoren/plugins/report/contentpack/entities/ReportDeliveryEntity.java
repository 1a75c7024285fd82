/*
 * Describes how a report is sent: whether delivery is active, its schedule entries, the email
 * subject and body, and the user and email receivers. Schedules live in the delivery_configuration
 * list, while the single frequency and frequency_configuration pair is still accepted from older
 * JSON. When both halves of that pair are present, the Jackson creator moves them into the list
 * and clears them. The shorter create overload is for callers that already use the list form.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

@JsonAutoDetect
@AutoValue
@SuppressWarnings("FieldMissingNullable")
public abstract class ReportDeliveryEntity {

    @JsonProperty("active")
    public abstract ValueReference active();

    /**
     * Kept for reading older input. After create, it is non-null only when frequency_configuration
     * was missing, because a complete pair is moved into the list.
     */
    @Deprecated
    @Nullable
    @JsonProperty("frequency")
    public abstract ValueReference frequency();

    @Deprecated
    @Nullable
    @JsonProperty("frequency_configuration")
    public abstract ReportFrequencyConfigurationEntity frequencyConfiguration();

    /**
     * create always passes a non-null list here, which is empty when neither the input list nor a
     * legacy pair supplied an entry.
     */
    @Nullable
    @JsonProperty("delivery_configuration")
    public abstract List<DeliveryConfigurationEntity> deliveryConfiguration();

    @Nullable
    @JsonProperty("email_subject")
    public abstract ValueReference emailSubject();

    @Nullable
    @JsonProperty("email_body")
    public abstract ValueReference emailBody();

    @Nullable
    @JsonProperty("user_receivers")
    public abstract List<ValueReference> userReceivers();

    @Nullable
    @JsonProperty("email_receivers")
    public abstract List<ValueReference> emailReceivers();

    /**
     * Passes null for both deprecated fields, so no legacy merge happens and the entries of
     * deliveryConfiguration are copied into a new list.
     */
    public static ReportDeliveryEntity create(ValueReference active,
                                              List<DeliveryConfigurationEntity> deliveryConfiguration,
                                              ValueReference emailSubject,
                                              ValueReference emailBody,
                                              List<ValueReference> userReceivers,
                                              List<ValueReference> emailReceivers) {
        return create(active, null, null, deliveryConfiguration, emailSubject, emailBody, userReceivers, emailReceivers);
    }

    @JsonCreator
    public static ReportDeliveryEntity create(@JsonProperty("active") ValueReference active,
                                              @Deprecated @Nullable @JsonProperty("frequency") ValueReference frequency,
                                              @Deprecated @Nullable @JsonProperty("frequency_configuration") ReportFrequencyConfigurationEntity frequencyConfiguration,
                                              @Nullable @JsonProperty("delivery_configuration") List<DeliveryConfigurationEntity> deliveryConfiguration,
                                              @Nullable @JsonProperty("email_subject") ValueReference emailSubject,
                                              @Nullable @JsonProperty("email_body") ValueReference emailBody,
                                              @Nullable @JsonProperty("user_receivers") List<ValueReference> userReceivers,
                                              @Nullable @JsonProperty("email_receivers") List<ValueReference> emailReceivers) {

        // A new list, so appending the legacy entry never changes the caller's list.
        List<DeliveryConfigurationEntity> delivery = new ArrayList<>();

        if (deliveryConfiguration != null) {
            delivery.addAll(deliveryConfiguration);
        }

        // Both halves are needed. If only one is set, nothing is merged and that lone value stays
        // in its deprecated field. For example, frequency set with frequency_configuration null
        // leaves the list as given and stores frequency unchanged.
        final boolean legacyMerged = frequency != null && frequencyConfiguration != null;
        if (legacyMerged) {
            // The legacy entry goes after any listed entries. One listed entry plus a legacy pair
            // gives two entries, with the legacy one last.
            delivery.add(DeliveryConfigurationEntity.create(frequency, frequencyConfiguration));
        }

        // A deprecated pair that joined the list is not stored again in the deprecated fields, so
        // serializing writes it out only once, inside the merged list.
        return new AutoValue_ReportDeliveryEntity(active, legacyMerged ? null : frequency,
                legacyMerged ? null : frequencyConfiguration, delivery,
                emailSubject, emailBody, userReceivers, emailReceivers);
    }
}
