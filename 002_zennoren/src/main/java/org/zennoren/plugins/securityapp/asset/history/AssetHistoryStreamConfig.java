package org.zennoren.plugins.securityapp.asset.history;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * Cluster config entry holding the id that HistoryIndexStreamCreator set up for the asset history.
 */
@AutoValue
public abstract class AssetHistoryStreamConfig {
    private static final String FIELD = "stream_id";

    @JsonProperty(FIELD)
    public abstract String streamId();

    @JsonCreator
    public static AssetHistoryStreamConfig create(@JsonProperty(FIELD) String streamId) {
        return new AutoValue_AssetHistoryStreamConfig(streamId);
    }
}
