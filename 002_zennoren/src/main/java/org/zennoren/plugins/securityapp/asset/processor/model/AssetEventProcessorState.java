package org.zennoren.plugins.securityapp.asset.processor.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.annotation.Nullable;

import org.graylog2.database.MongoEntity;

/**
 * What an asset event definition remembers between runs, one document per definition. The type
 * names the state subtype, which registers as a Jackson subtype (AssetModule).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface AssetEventProcessorState extends MongoEntity {
    @Override
    @Nullable
    @JsonProperty("id")
    String id();

    @JsonProperty("type")
    String type();

    @JsonProperty("event_definition_id")
    String eventDefinitionId();
}
