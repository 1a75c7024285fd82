/*
 * Declares the version-2 report as an abstract AutoValue type whose traffic is a
 * TrafficHistogramV2. Jackson deserializes it by calling the Builder's annotated setters and then
 * build(), with AutoValue_LicenseReportV2 providing the implementation.
 */
package org.zennoren.plugins.license.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@AutoValue
@JsonDeserialize(builder = LicenseReportV2.Builder.class)
public abstract class LicenseReportV2 extends LicenseReport {
    public static Builder builder() {
        return Builder.create();
    }

    @Override
    @JsonProperty
    public abstract int version();

    @JsonProperty
    public abstract String nonce();

    @JsonProperty
    public abstract String licenseId();

    @JsonProperty
    public abstract String clusterId();

    @JsonProperty
    public abstract boolean violation();

    @JsonProperty
    public abstract boolean expired();

    @JsonProperty("traffic_tampered")
    public abstract boolean trafficTampered();

    @JsonProperty
    public abstract TrafficHistogramV2 traffic();

    @AutoValue.Builder
    public abstract static class Builder {

        /**
         * As Jackson's creator, this gives each deserialization a new empty builder, which the
         * JSON fields then fill through the annotated setters.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_LicenseReportV2.Builder();
        }

        @JsonProperty
        public abstract Builder version(final int version);

        @JsonProperty
        public abstract Builder nonce(final String nonce);

        @JsonProperty
        public abstract Builder licenseId(final String licenseId);

        @JsonProperty
        public abstract Builder clusterId(final String clusterId);

        @JsonProperty
        public abstract Builder traffic(final TrafficHistogramV2 traffic);

        @JsonProperty
        public abstract Builder violation(final boolean violation);

        @JsonProperty
        public abstract Builder expired(final boolean expired);

        @JsonProperty("traffic_tampered")
        public abstract Builder trafficTampered(final boolean trafficTampered);

        abstract LicenseReportV2 autoBuild();

        public LicenseReportV2 build() {
            // Always stamps version 2, overriding any version supplied earlier, such as a JSON
            // value of 1. autoBuild then rejects the report if any of the other seven properties
            // is unset.
            return version(2).autoBuild();
        }
    }
}
