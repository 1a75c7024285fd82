/*
 * Asset subtype for users, created by assisted injection from an AssetDto whose details must be
 * the user variant. The nested Details record is read from and written to JSON through its
 * builder, with the type preset to "user" and every list and name field optional. toIndexable
 * copies all five detail fields into a map under their JSON names, so the indexed keys match the
 * stored ones.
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
 * A user: identified by its usernames, user IDs and email addresses.
 */
public class UserAsset extends Asset {
    public static final String TYPE = "user";

    private final Details details;

    @Inject
    public UserAsset(@Assisted("dto") final AssetDto asset) {
        super(asset);
        // The cast needs asset.details() to be a UserAsset.Details; any other details type throws
        // ClassCastException here.
        this.details = (Details) asset.details();
    }

    public Details getAssetDetails() {
        return details;
    }

    @Override
    public AssetDetails getAssetDetailsResponse() {
        return details;
    }

    public interface Factory extends Asset.Factory<UserAsset> {
    }

    @AutoValue
    @JsonTypeName(UserAsset.TYPE)
    @JsonDeserialize(builder = Details.Builder.class)
    public abstract static class Details implements AssetDetails {
        public static final String FIELD_USERNAMES = "usernames";
        public static final String FIELD_USER_IDS = "user_ids";
        public static final String FIELD_EMAIL_ADDRESSES = "email_addresses";
        public static final String FIELD_FIRST_NAME = "first_name";
        public static final String FIELD_LAST_NAME = "last_name";

        /**
         * Required: AutoValue's build() throws when the type is unset, which create() prevents by
         * presetting it.
         */
        @Override
        @JsonProperty(FIELD_TYPE)
        public abstract String type();

        /**
         * Null when absent; the list is held as given, with no format check on its entries.
         */
        @Nullable
        @JsonProperty(FIELD_USERNAMES)
        public abstract List<String> usernames();

        @Nullable
        @JsonProperty(FIELD_USER_IDS)
        public abstract List<String> userIds();

        @Nullable
        @JsonProperty(FIELD_EMAIL_ADDRESSES)
        public abstract List<String> emailAddresses();

        @Nullable
        @JsonProperty(FIELD_FIRST_NAME)
        public abstract String firstName();

        @Nullable
        @JsonProperty(FIELD_LAST_NAME)
        public abstract String lastName();

        @Override
        public Map<String, Object> toIndexable() {
            // Absent fields go into the map as null values under their keys rather than being
            // dropped, so readers of the map must allow null values.
            final Map<String, Object> indexable = new HashMap<>();
            indexable.put(FIELD_USERNAMES, usernames());
            indexable.put(FIELD_USER_IDS, userIds());
            indexable.put(FIELD_EMAIL_ADDRESSES, emailAddresses());
            indexable.put(FIELD_FIRST_NAME, firstName());
            indexable.put(FIELD_LAST_NAME, lastName());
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
                // type, still say "user"; a type present in the JSON replaces it.
                return new AutoValue_UserAsset_Details.Builder().type(UserAsset.TYPE);
            }

            @JsonProperty(FIELD_TYPE)
            public abstract Builder type(String type);

            @JsonProperty(FIELD_USERNAMES)
            public abstract Builder usernames(List<String> usernames);

            @JsonProperty(FIELD_USER_IDS)
            public abstract Builder userIds(List<String> userIds);

            @JsonProperty(FIELD_EMAIL_ADDRESSES)
            public abstract Builder emailAddresses(List<String> emailAddresses);

            @JsonProperty(FIELD_FIRST_NAME)
            public abstract Builder firstName(String firstName);

            @JsonProperty(FIELD_LAST_NAME)
            public abstract Builder lastName(String lastName);

            public abstract Details build();
        }
    }
}
