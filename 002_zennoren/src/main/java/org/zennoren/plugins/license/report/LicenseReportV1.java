/*
 * Declares the version-1 report as an abstract AutoValue type whose traffic is a TrafficHistogram.
 * Its accessors and builder setters are tied to JSON names so that Jackson deserializes through
 * the Builder. AutoValue_LicenseReportV1 supplies the concrete class and builder.
 */
package org.zennoren.plugins.license.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@AutoValue
@JsonDeserialize(builder = LicenseReportV1.Builder.class)
public abstract class LicenseReportV1 extends LicenseReport {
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
    public abstract TrafficHistogram traffic();

    @AutoValue.Builder
    public abstract static class Builder {

        /**
         * Jackson uses this as the creator, so deserialization starts from a fresh concrete
         * builder and sends each JSON field to the setter with the matching name.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_LicenseReportV1.Builder();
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
        public abstract Builder traffic(final TrafficHistogram traffic);

        @JsonProperty
        public abstract Builder violation(final boolean violation);

        @JsonProperty
        public abstract Builder expired(final boolean expired);

        @JsonProperty("traffic_tampered")
        public abstract Builder trafficTampered(final boolean trafficTampered);

        abstract LicenseReportV1 autoBuild();

        /**
         * Sets version to 1 before validating. Callers therefore never need to set it, and any
         * earlier version, including one read from JSON, is replaced; the other seven properties
         * must still be set or autoBuild throws IllegalStateException.
         */
        public LicenseReportV1 build() {
            return version(1).autoBuild();
        }
    }
}
