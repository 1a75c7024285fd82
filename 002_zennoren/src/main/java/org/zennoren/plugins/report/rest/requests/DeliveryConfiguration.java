/*
 * Abstract value that Jackson uses to read and write a delivery frequency together with its
 * configuration. The JSON creator builds the immutable concrete class. getCronExpression derives a
 * cron string by passing the configuration to the frequency's toCron.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class DeliveryConfiguration {
    @JsonProperty("frequency")
    public abstract FrequencyTypes frequency();

    @JsonProperty("frequency_configuration")
    public abstract ReportFrequencyConfiguration frequencyConfiguration();

    @JsonCreator
    public static DeliveryConfiguration create(@JsonProperty("frequency") FrequencyTypes frequencyTypes, @JsonProperty("frequency_configuration") ReportFrequencyConfiguration frequencyConfiguration) {
        return new AutoValue_DeliveryConfiguration(frequencyTypes, frequencyConfiguration);
    }

    @JsonIgnore
    public String getCronExpression() {
        return this.frequency().toCron(this.frequencyConfiguration()).asString();
    }
}
