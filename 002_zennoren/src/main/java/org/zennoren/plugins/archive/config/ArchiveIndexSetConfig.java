/*
 * Immutable value holding one index set id, read and written by Jackson under the "index_set_id"
 * key.
 */
package org.zennoren.plugins.archive.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class ArchiveIndexSetConfig {
    @JsonProperty("index_set_id")
    public abstract String indexSetId();

    @JsonCreator
    public static ArchiveIndexSetConfig create(@JsonProperty("index_set_id") String indexSetId) {
        // The AutoValue-generated constructor rejects a null id with NullPointerException, because
        // the property is not marked nullable.
        return new AutoValue_ArchiveIndexSetConfig(indexSetId);
    }
}
