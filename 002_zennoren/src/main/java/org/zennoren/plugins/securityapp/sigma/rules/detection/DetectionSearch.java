/*
 * One named search: a shape tag (LIST or MAP) and the set of SearchIdentifier entries it holds.
 * Neither property is @Nullable, so both must be set before build() succeeds.
 */
package org.zennoren.plugins.securityapp.sigma.rules.detection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Set;

@JsonDeserialize(builder = DetectionSearch.Builder.class)
@AutoValue
public abstract class DetectionSearch {
    public static final String TYPE = "data_type";
    public static final String SEARCHES = "searches";

    @JsonProperty(TYPE)
    public abstract Type type();

    /**
     * A Set, so equal identifiers collapse into one and iteration order depends on the set passed
     * in.
     */
    @JsonProperty(SEARCHES)
    public abstract Set<SearchIdentifier> searches();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    /**
     * Only tags the search's shape; searches is held as a Set either way.
     */
    public enum Type {
        LIST, MAP
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(TYPE)
        public abstract Builder type(Type type);

        @JsonProperty(SEARCHES)
        public abstract Builder searches(Set<SearchIdentifier> searches);

        public abstract DetectionSearch build();

        @JsonCreator
        public static Builder create() {
            return new AutoValue_DetectionSearch.Builder();
        }
    }
}
