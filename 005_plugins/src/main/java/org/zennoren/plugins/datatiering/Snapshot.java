/*
 * Read-only view of a snapshot in a named repository: its indices, its state and, on failure, an
 * overall reason that may be null plus per-shard reasons.
 */
package org.zennoren.plugins.datatiering;

import jakarta.annotation.Nullable;

import java.util.List;

public interface Snapshot {

    enum State { IN_PROGRESS, SUCCESS, PARTIAL, FAILED, INCOMPATIBLE }

    String repositoryName();

    String name();

    List<String> indices();

    State state();

    @Nullable
    String failureReason();

    List<ShardFailureReason> shardFailureReasons();

    record ShardFailureReason(Integer shardId, String reason) {
    }
}
