/*
 * Immutable snapshot description (repository, name, indices, state, version, failures) whose
 * record accessors implement `Snapshot`.
 */
package org.zennoren.plugins.enterprise.os3.snapshots;

import java.util.List;

import org.zennoren.plugins.datatiering.Snapshot;

public record SnapshotOS(
        String repositoryName,
        String name,
        List<String> indices,
        Snapshot.State state,
        String osVersion,
        String failureReason,
        List<Snapshot.ShardFailureReason> shardFailureReasons
) implements Snapshot {
}
