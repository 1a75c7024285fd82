/*
 * Asset subtype for machines, created by assisted injection from an AssetDto whose details must be
 * the machine variant. The nested Details record is read from and written to JSON through its
 * builder, with the type preset to "machine" and every list and text field optional. toIndexable
 * copies all five detail fields into a map keyed by their JSON names, so the indexed keys match
 * the stored ones.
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
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A machine: identified by its hostnames, IP addresses and MAC addresses.
 */
public class MachineAsset extends Asset {
    public static final String TYPE = "machine";

    private final Details details;

    @Inject
    public MachineAsset(@Assisted("dto") final AssetDto asset) {
        super(asset);
        // The cast needs asset.details() to be a MachineAsset.Details; any other details type
        // throws ClassCastException here.
        this.details = (Details) asset.details();
    }

    public Details getAssetDetails() {
        return details;
    }

    @Override
    public AssetDetails getAssetDetailsResponse() {
        return details;
    }

    public interface Factory extends Asset.Factory<MachineAsset> {
    }

    @AutoValue
    @JsonTypeName(MachineAsset.TYPE)
    @JsonDeserialize(builder = Details.Builder.class)
    public abstract static class Details implements AssetDetails {
        public static final String FIELD_HOSTNAMES = "hostnames";
        public static final String FIELD_IP_ADDRESSES = "ip_addresses";
        public static final String FIELD_MAC_ADDRESSES = "mac_addresses";
        public static final String FIELD_OWNER = "owner";
        public static final String FIELD_DESCRIPTION = "description";

        /**
         * Required: AutoValue's build() throws if the type is unset, which create() prevents by
         * presetting it.
         */
        @Override
        @JsonProperty(FIELD_TYPE)
        public abstract String type();

        /**
         * Null when absent; the list is held as given, with no format check on its entries.
         */
        @Nullable
        @JsonProperty(FIELD_HOSTNAMES)
        public abstract List<String> hostnames();

        @Nullable
        @JsonProperty(FIELD_IP_ADDRESSES)
        public abstract List<String> ipAddresses();

        @Nullable
        @JsonProperty(FIELD_MAC_ADDRESSES)
        public abstract List<String> macAddresses();

        @Nullable
        @JsonProperty(FIELD_OWNER)
        public abstract String owner();

        @Nullable
        @JsonProperty(FIELD_DESCRIPTION)
        public abstract String description();

        @Override
        public Map<String, Object> toIndexable() {
            // Absent fields go into the map as null values under their keys rather than being left
            // out, so readers of the map must allow null values.
            final Map<String, Object> indexable = new HashMap<>();
            indexable.put(FIELD_HOSTNAMES, hostnames());
            indexable.put(FIELD_IP_ADDRESSES, ipAddresses());
            indexable.put(FIELD_MAC_ADDRESSES, macAddresses());
            indexable.put(FIELD_OWNER, owner());
            indexable.put(FIELD_DESCRIPTION, description());
            return indexable;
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
                // type, still say "machine"; a type present in the JSON replaces it.
                return new AutoValue_MachineAsset_Details.Builder().type(MachineAsset.TYPE);
            }

            @JsonProperty(FIELD_TYPE)
            public abstract Builder type(String type);

            @JsonProperty(FIELD_HOSTNAMES)
            public abstract Builder hostnames(List<String> hostnames);

            @JsonProperty(FIELD_IP_ADDRESSES)
            public abstract Builder ipAddresses(List<String> ipAddresses);

            @JsonProperty(FIELD_MAC_ADDRESSES)
            public abstract Builder macAddresses(List<String> macAddresses);

            @JsonProperty(FIELD_OWNER)
            public abstract Builder owner(String owner);

            @JsonProperty(FIELD_DESCRIPTION)
            public abstract Builder description(String description);

            public abstract Details build();
        }
    }
}
