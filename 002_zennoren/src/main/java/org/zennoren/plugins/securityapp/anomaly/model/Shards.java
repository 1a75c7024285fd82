/*
 * Reads the _shards block of a search server reply through its builder, ignoring unknown keys.
 * total, successful and failed are required, while skipped may be missing:
 * {"total":5,"successful":5,"failed":0} builds with skippedCount null.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

/**
 * The "_shards" block of a search server response: how many shards took part and how they fared.
 */
@AutoValue
@JsonDeserialize(builder = Shards.Builder.class)
public abstract class Shards {
    /**
     * Boxed Integer, yet not nullable, so a null or absent total makes build fail, just as a
     * missing primitive would.
     */
    @JsonProperty("total")
    public abstract Integer total();

    @JsonProperty("successful")
    public abstract Integer successfulCount();

    @JsonProperty("skipped")
    @Nullable
    public abstract Integer skippedCount();

    @JsonProperty("failed")
    public abstract Integer failedCount();

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {
        /**
         * Jackson creates each builder here and then fills it by the keys below.
         */
        @JsonCreator
        public static Builder builder() {
            return new AutoValue_Shards.Builder();
        }

        @JsonProperty("total")
        public abstract Builder total(Integer total);

        @JsonProperty("successful")
        public abstract Builder successfulCount(Integer successfulCount);

        @JsonProperty("skipped")
        public abstract Builder skippedCount(Integer skippedCount);

        @JsonProperty("failed")
        public abstract Builder failedCount(Integer failedCount);

        public abstract Shards build();
    }
}
