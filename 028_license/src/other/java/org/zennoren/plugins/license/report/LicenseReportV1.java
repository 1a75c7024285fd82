/*
 * Abstract JSON-mapped license report whose concrete value and builder live in
 * AutoValue_LicenseReportV1. Jackson deserializes it by driving that builder, and code starts one
 * through builder().
 */
package org.zennoren.plugins.license.report;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@AutoValue
@JsonDeserialize(builder = AutoValue_LicenseReportV1.Builder.class)
public abstract class LicenseReportV1 extends LicenseReport {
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

    /**
     * Returns a fresh builder on each call, so no state is shared between builders.
     */
    public static Builder builder() {
        return new AutoValue_LicenseReportV1.Builder();
    }

    public abstract static class Builder {
        @JsonProperty
        public abstract Builder nonce(String nonce);

        @JsonProperty
        public abstract Builder version(int version);

        @JsonProperty
        public abstract Builder licenseId(String licenseId);

        @JsonProperty
        public abstract Builder clusterId(String clusterId);

        @JsonProperty
        public abstract Builder traffic(TrafficHistogram traffic);

        @JsonProperty
        public abstract Builder violation(boolean violation);

        @JsonProperty
        public abstract Builder expired(boolean expired);

        @JsonProperty("traffic_tampered")
        public abstract Builder trafficTampered(boolean trafficTampered);

        abstract LicenseReportV1 autoBuild();

        /**
         * Always sets version to 1 before autoBuild, overriding any version a caller or JSON input
         * supplied. Jackson's default builder method name is build, so deserialized reports also
         * pass through here and end up as version 1.
         */
        public LicenseReportV1 build() {
            return version(1).autoBuild();
        }
    }
}
