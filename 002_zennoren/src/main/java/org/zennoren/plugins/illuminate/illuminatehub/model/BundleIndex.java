/*
 * Abstract value type for the top-level index, which holds one required list of entries. Jackson
 * deserializes it by calling Builder.create, passing the bundles key to the bundles setter, and
 * then calling build.
 */
package org.zennoren.plugins.illuminate.illuminatehub.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

@JsonAutoDetect
@JsonDeserialize(builder = BundleIndex.Builder.class)
@AutoValue
public abstract class BundleIndex {

    @JsonProperty("bundles")
    public abstract List<BundleIndexEntry> bundles() ;

    @AutoValue.Builder
    public abstract static class Builder {

        /**
         * Marked as the creator, so Jackson starts each object from a fresh builder.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_BundleIndex.Builder();
        }

        @JsonProperty("bundles")
        public abstract Builder bundles(List<BundleIndexEntry> bundles);

        public abstract BundleIndex build();

    }

}
