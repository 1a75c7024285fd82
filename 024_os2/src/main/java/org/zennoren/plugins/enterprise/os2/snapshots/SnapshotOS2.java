/*
 * Immutable description of a snapshot, holding its repository, name, indices, state, version and
 * failure details behind the Snapshot interface.
 */
package org.zennoren.plugins.enterprise.os2.snapshots;

import java.util.List;

import org.zennoren.plugins.datatiering.Snapshot;

public record SnapshotOS2(String repositoryName, String name, List<String> indices, Snapshot.State state,
                          String osVersion, String failureReason, List<Snapshot.ShardFailureReason> shardFailureReasons)
        implements Snapshot {
}
