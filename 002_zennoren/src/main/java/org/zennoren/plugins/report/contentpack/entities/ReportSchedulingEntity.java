/*
 * Holds the schedule part of a report in a content pack entity. Jackson builds it through the JSON
 * creator, and AutoValue supplies the immutable implementation with equals and hashCode. Only the
 * active flag is required, and every other property may be absent.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

/**
 * Data of the report scheduling.
 *
 * Most fields are determined by the values found in the report configuration data.
 * See {@link org.zennoren.plugins.report.rest.requests.ReportScheduling} for
 * semantics and possible values.
 *
 * The periodicity details are represented by a sub entity.
 */
@JsonAutoDetect
@AutoValue
public abstract class ReportSchedulingEntity {
    /**
     * Not marked nullable, so the generated constructor throws NullPointerException when "active"
     * is missing or null.
     */
    @JsonProperty("active")
    public abstract ValueReference active();

    @JsonProperty("frequency")
    @Nullable
    public abstract ValueReference frequency();

    /**
     * The periodicity details sit in their own sub entity rather than as flat fields here.
     */
    @JsonProperty("frequency_configuration")
    @Nullable
    public abstract ReportFrequencyConfigurationEntity frequencyConfiguration();

    @JsonProperty("email_subject")
    @Nullable
    public abstract ValueReference emailSubject();

    @JsonProperty("email_body")
    @Nullable
    public abstract ValueReference emailBody();

    /**
     * A JSON null or a missing key leaves this null rather than an empty list.
     */
    @JsonProperty("user_receivers")
    @Nullable
    public abstract List<ValueReference> userReceivers();

    @JsonProperty("email_receivers")
    @Nullable
    public abstract List<ValueReference> emailReceivers();

    @JsonCreator
    public static ReportSchedulingEntity create(@JsonProperty("active") ValueReference active,
                                                @JsonProperty("frequency") @Nullable ValueReference frequecy,
                                                @JsonProperty("frequency_configuration") @Nullable ReportFrequencyConfigurationEntity frequencyConfiguration,
                                                @JsonProperty("email_subject") @Nullable ValueReference emailSubject,
                                                @JsonProperty("email_body") @Nullable ValueReference emailBody,
                                                @JsonProperty("user_receivers") @Nullable List<ValueReference> userReceivers,
                                                @JsonProperty("email_receivers") @Nullable List<ValueReference> emailReceivers) {
        // The arguments must follow the declaration order of the abstract accessors, because the
        // generated constructor takes its properties in that order.
        return new AutoValue_ReportSchedulingEntity(active, frequecy, frequencyConfiguration, emailSubject, emailBody, userReceivers, emailReceivers);
    }
}
