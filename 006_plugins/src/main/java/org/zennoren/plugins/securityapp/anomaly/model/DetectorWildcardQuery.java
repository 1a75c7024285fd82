/*
 * Pairs a field name with a search value for a wildcard query and leaves its JSON form entirely to
 * DetectorWildcardQuerySerializer. Instances are created only through the builder, and build()
 * requires both values to be set and non-null.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.auto.value.AutoValue;

import org.zennoren.plugins.securityapp.anomaly.serialize.DetectorWildcardQuerySerializer;

@AutoValue
@JsonSerialize(using = DetectorWildcardQuerySerializer.class)
public abstract class DetectorWildcardQuery {

    @JsonIgnoreProperties("field_name")
    public abstract String fieldName();

    @JsonIgnoreProperties("search_value")
    public abstract String searchValue();

    /**
     * Entry point for callers. It returns a fresh builder on every call, so separately built
     * queries never share state.
     */
    public static Builder builder() {
        return Builder.builder();
    }

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {
        @JsonIgnoreProperties("field_name")
        public abstract Builder fieldName(String fieldName);

        @JsonIgnoreProperties("search_value")
        public abstract Builder searchValue(String searchValue);

        public abstract DetectorWildcardQuery build();

        @JsonCreator
        public static Builder builder() {
            return new AutoValue_DetectorWildcardQuery.Builder();
        }
    }
}
