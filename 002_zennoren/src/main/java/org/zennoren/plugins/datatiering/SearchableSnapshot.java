package org.zennoren.plugins.datatiering;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A warm index mounted from a snapshot: its own name, the name of the hot index it was taken from,
 * and where the snapshot lives.
 */
public record SearchableSnapshot(@JsonProperty("index") String index,
                                 @JsonProperty("initial_index_name") String initialIndexName,
                                 @JsonProperty("repository") String repository,
                                 @JsonProperty("snapshot_name") String snapshotName) {
}
