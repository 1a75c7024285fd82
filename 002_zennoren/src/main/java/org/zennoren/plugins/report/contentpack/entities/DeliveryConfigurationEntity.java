/*
 * Pairs a delivery frequency with its schedule details as one immutable, JSON-mapped value.
 * ReportDeliveryEntity keeps a list of these and also builds one from its deprecated single
 * frequency fields.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

@JsonAutoDetect
@AutoValue
public abstract class DeliveryConfigurationEntity {
    @JsonProperty("frequency")
    public abstract ValueReference frequency();

    @JsonProperty("frequency_configuration")
    public abstract ReportFrequencyConfigurationEntity frequencyConfiguration();

    /**
     * Jackson calls this for each delivery_configuration element and maps the two keys straight
     * into the value class.
     */
    @JsonCreator
    public static DeliveryConfigurationEntity create(@JsonProperty("frequency") ValueReference valueReference,
                                                     @JsonProperty("frequency_configuration") ReportFrequencyConfigurationEntity reportFrequencyConfigurationEntity) {
        return new AutoValue_DeliveryConfigurationEntity(valueReference, reportFrequencyConfigurationEntity);
    }
}
