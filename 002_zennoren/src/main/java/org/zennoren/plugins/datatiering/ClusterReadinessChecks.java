package org.zennoren.plugins.datatiering;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * Whether the search cluster can hold a warm tier: it must support searchable snapshots, offer at
 * least one repository type and have a node that can host restored snapshots.
 */
public record ClusterReadinessChecks(@JsonProperty("ready") boolean ready,
                                     @JsonProperty("details") Details details) {

    public record Details(@JsonProperty("searchable_snapshots_supported") boolean searchableSnapshotsSupported,
                          @JsonProperty("supported_repository_types") Set<String> supportedRepositoryTypes,
                          @JsonProperty("restored_snapshots_assignable") boolean restoredSnapshotsAssignable) {
    }
}
