/*
 * Maps a JSON response that carries a document's _id, _version, _primary_term and _seq_no metadata
 * together with the detector stored under "anomaly_detector". Jackson reads it through the nested
 * builder and skips unknown keys. Only _primary_term may be absent or null, so build() fails when
 * any of the other keys is missing.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = DetectorResponse.Builder.class)
public abstract class DetectorResponse {

    @JsonProperty("_id")
    public abstract String id();

    @JsonProperty("_version")
    public abstract Integer version();

    @Nullable
    @JsonProperty("_primary_term")
    public abstract Integer primaryTerm();

    @JsonProperty("_seq_no")
    public abstract Integer sequenceNumber();

    @JsonProperty("anomaly_detector")
    public abstract AnomalyDetector anomalyDetector();

    /**
     * Delegates to the builder's factory, so code that assembles a response by hand starts from
     * the same empty builder Jackson uses.
     */
    public static DetectorResponse.Builder builder() {
        return Builder.builder();
    }

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {

        @JsonProperty("_id")
        public abstract Builder id(String id);

        @JsonProperty("_version")
        public abstract Builder version(Integer version);

        @JsonProperty("_primary_term")
        public abstract Builder primaryTerm(Integer primaryTerm);

        @JsonProperty("_seq_no")
        public abstract Builder sequenceNumber(Integer sequenceNumber);

        @JsonProperty("anomaly_detector")
        public abstract Builder anomalyDetector(AnomalyDetector anomalyDetector);

        public abstract DetectorResponse build();

        @JsonCreator
        public static DetectorResponse.Builder builder() {
            return new AutoValue_DetectorResponse.Builder();
        }
    }
}
