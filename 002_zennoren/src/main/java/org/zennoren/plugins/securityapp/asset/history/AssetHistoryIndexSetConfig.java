package org.zennoren.plugins.securityapp.asset.history;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * Cluster config entry holding the id that HistoryIndexStreamCreator set up for the asset history.
 */
@AutoValue
public abstract class AssetHistoryIndexSetConfig {
    private static final String FIELD = "index_set_id";

    @JsonProperty(FIELD)
    public abstract String indexSetId();

    @JsonCreator
    public static AssetHistoryIndexSetConfig create(@JsonProperty(FIELD) String indexSetId) {
        return new AutoValue_AssetHistoryIndexSetConfig(indexSetId);
    }
}
