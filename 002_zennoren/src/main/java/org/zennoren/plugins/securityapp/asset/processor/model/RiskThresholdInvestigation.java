/*
 * Immutable MongoDB entity linking an asset to an investigation, optionally recording the event
 * definition that owns the link. The create factory fills the three link fields and leaves the id
 * unset. Jackson rebuilds stored documents through the same AutoValue builder, with the id mapped
 * to the Mongo object id.
 */
package org.zennoren.plugins.securityapp.asset.processor.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@AutoValue
@JsonDeserialize(builder = RiskThresholdInvestigation.Builder.class)
@JsonAutoDetect
public abstract class RiskThresholdInvestigation implements MongoEntity {

    public static final String FIELD_ID = "id";
    public static final String FIELD_ASSET_ID = "asset_id";
    public static final String FIELD_INVESTIGATION_ID = "investigation_id";
    public static final String FIELD_OWNER_EVENT_DEFINITION_ID = "owner_event_definition_id";

    /**
     * @return the entity's identifier
     */
    @ObjectId
    @Id
    @Nullable
    @Override
    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_ASSET_ID)
    public abstract String assetId();

    @JsonProperty(FIELD_INVESTIGATION_ID)
    public abstract String investigationId();

    @Nullable
    @JsonProperty(FIELD_OWNER_EVENT_DEFINITION_ID)
    public abstract String ownerEventDefinitionId();

    public static RiskThresholdInvestigation create(String assetId, String investigationId, String ownerEventDefinitionId) {
        return new AutoValue_RiskThresholdInvestigation.Builder()
                .assetId(assetId)
                .investigationId(investigationId)
                .ownerEventDefinitionId(ownerEventDefinitionId)
                .build();
    }

    /**
     * Public way to reach the package-private creator below.
     */
    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @ObjectId
        @Id
        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_ASSET_ID)
        public abstract Builder assetId(String id);

        @JsonProperty(FIELD_INVESTIGATION_ID)
        public abstract Builder investigationId(String id);

        @JsonProperty(FIELD_OWNER_EVENT_DEFINITION_ID)
        public abstract Builder ownerEventDefinitionId(@Nullable String id);

        public abstract RiskThresholdInvestigation build();

        /**
         * Package-private, so code outside this package gets a builder only through builder() or
         * toBuilder(); Jackson still uses it as the deserialization creator.
         */
        @JsonCreator
        static Builder create() {
            return new AutoValue_RiskThresholdInvestigation.Builder();
        }
    }
}
