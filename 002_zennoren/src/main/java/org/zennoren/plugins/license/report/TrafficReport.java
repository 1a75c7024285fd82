package org.zennoren.plugins.license.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * The signed traffic that the license reporter sent back, kept in cluster config as the baseline
 * for the next traffic check.
 */
@AutoValue
public abstract class TrafficReport {
    @JsonProperty
    public abstract String traffic();

    @JsonCreator
    public static TrafficReport create(@JsonProperty("traffic") String traffic) {
        return new AutoValue_TrafficReport(traffic);
    }
}
