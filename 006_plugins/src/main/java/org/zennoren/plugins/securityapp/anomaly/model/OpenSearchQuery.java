/*
 * Holds a query as a type string plus a criteria object of any shape. Both JSON directions are
 * handed to QuerySerializer and QueryDeserializer, which is why no property annotations appear
 * here. Both values are required at build(), so neither may be null.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.auto.value.AutoValue;

import org.zennoren.plugins.securityapp.anomaly.serialize.QueryDeserializer;
import org.zennoren.plugins.securityapp.anomaly.serialize.QuerySerializer;

@AutoValue
@JsonSerialize(using = QuerySerializer.class)
@JsonDeserialize(using = QueryDeserializer.class)
public abstract class OpenSearchQuery {
    public abstract String type();

    /**
     * Declared as Object, so nothing in this class checks that the criteria matches the type
     * string.
     */
    public abstract Object criteria();

    public static Builder builder() {
        return Builder.builder();
    }

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {

        public abstract Builder type(String type);

        public abstract Builder criteria(Object criteria);

        public abstract OpenSearchQuery build();

        @JsonCreator
        public static Builder builder() {
            return new AutoValue_OpenSearchQuery.Builder();
        }
    }
}
