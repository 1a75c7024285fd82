/*
 * Maps a document's "_id" and "name" onto a record. The accessor annotations repeat the component
 * names, so serializing writes the same keys that deserializing reads.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.database.MongoEntity;

public record AssetIdAndName (
    @JsonProperty("_id")
    String id,

    @JsonProperty("name")
    String name) implements MongoEntity {

    @Override
    @JsonProperty("_id")
    public String id() {
        return id;
    }

    @JsonProperty("name")
    public String name() {
        return name;
    }

}
