/*
 * Asset subtype for groups, created by assisted injection from an AssetDto whose details must be
 * the group variant. Its Details record holds nothing but the type tag, which the builder presets
 * to "group", and it adds no fields to the index.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.inject.assistedinject.Assisted;
import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

/**
 * A group of assets. Its details carry only the type.
 */
public class GroupAsset extends Asset {
    public static final String TYPE = "group";

    private final Details details;

    @Inject
    public GroupAsset(@Assisted("dto") final AssetDto asset) {
        super(asset);
        // The cast needs asset.details() to be a GroupAsset.Details; a DTO carrying any other
        // details type throws ClassCastException here.
        this.details = (Details) asset.details();
    }

    public Details getAssetDetails() {
        return details;
    }

    @Override
    public AssetDetails getAssetDetailsResponse() {
        return details;
    }

    public interface Factory extends Asset.Factory<GroupAsset> {
    }

    @AutoValue
    @JsonTypeName(GroupAsset.TYPE)
    @JsonDeserialize(builder = Details.Builder.class)
    public abstract static class Details implements AssetDetails {

        @Override
        @JsonProperty(FIELD_TYPE)
        public abstract String type();

        @Override
        public Map<String, Object> toIndexable() {
            // A new empty HashMap on each call, so a group contributes no detail fields to what
            // gets indexed.
            return new HashMap<>();
        }

        public static Builder builder() {
            return Builder.create();
        }

        public abstract Builder toBuilder();

        @AutoValue.Builder
        public abstract static class Builder {
            @JsonCreator
            public static Builder create() {
                // Presets the type so that details built in code, or read from JSON without a
                // type, still carry "group"; a type given in the JSON replaces it when Jackson
                // calls type(...).
                return new AutoValue_GroupAsset_Details.Builder().type(GroupAsset.TYPE);
            }

            @JsonProperty(FIELD_TYPE)
            public abstract Builder type(String type);

            public abstract Details build();
        }
    }
}
