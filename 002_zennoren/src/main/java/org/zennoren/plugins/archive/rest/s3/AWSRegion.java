/*
 * Immutable JSON value that pairs a region id, serialized as "value", with a display label,
 * serialized as "label". The same key constants annotate both the accessors and the create
 * parameters, so reading and writing use the same fields.
 */
package org.zennoren.plugins.archive.rest.s3;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@AutoValue
@JsonAutoDetect
public abstract class AWSRegion {

    private static final String VALUE = "value";
    private static final String LABEL = "label";

    @JsonProperty(VALUE)
    public abstract String regionId();

    @JsonProperty(LABEL)
    public abstract String displayValue();

    /**
     * Builds the concrete AutoValue_AWSRegion, which throws NullPointerException if either
     * argument is null.
     */
    public static AWSRegion create(
            @JsonProperty(VALUE) String value,
            @JsonProperty(LABEL) String label) {
        return new AutoValue_AWSRegion(value, label);
    }
}
