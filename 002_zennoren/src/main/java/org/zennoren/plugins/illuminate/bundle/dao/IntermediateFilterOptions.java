/*
 * Holds the single grouped document from distinctPackFieldValues, with one set for each
 * combination of prefix and pack field. Each property name must equal a prefix from
 * DBBundleService joined to a field constant from ProcessingPackRecord. Sets for fields that were
 * not requested are missing from the document and read as null.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.graylog2.database.MongoEntity;

@JsonAutoDetect
record IntermediateFilterOptions(
        @JsonProperty("_id") String id,
        @JsonProperty("spotlight_category") Set<String> spotlightCategories,
        @JsonProperty("pack_category") Set<String> processingCategories,
        @JsonProperty("spotlight_tags") Set<String> spotlightTags,
        @JsonProperty("pack_tags") Set<String> processingTags,
        @JsonProperty("spotlight_input_types") Set<String> spotlightInputTypes,
        @JsonProperty("pack_input_types") Set<String> processingInputTypes
) implements MongoEntity {
    /**
     * The group key is null, so this _id is null.
     */
    @Override
    @JsonProperty("_id")
    public String id() {
        return id;
    }

    @JsonProperty("spotlight_category")
    public Set<String> spotlightCategories() {
        return spotlightCategories;
    }

    @JsonProperty("pack_category")
    public Set<String> processingCategories() {
        return processingCategories;
    }

    @JsonProperty("spotlight_tags")
    public Set<String> spotlightTags() {
        return spotlightTags;
    }

    @JsonProperty("pack_tags")
    public Set<String> processingTags() {
        return processingTags;
    }

    @JsonProperty("spotlight_input_types")
    public Set<String> spotlightInputTypes() {
        return spotlightInputTypes;
    }

    @JsonProperty("pack_input_types")
    public Set<String> processingInputTypes() {
        return processingInputTypes;
    }
}
