/*
 * Implements SnapshotsAdapter in memory, keeping repositories, per-repository snapshot states and
 * mounted searchable snapshots in concurrent maps. No snapshot is actually taken: createSnapshot
 * records whatever nextSnapshotState holds, and status queries answer from that recorded state. A
 * test therefore fixes a success, partial or in-progress outcome in advance. restoreSnapshot only
 * registers the restored name as mounted. Readiness and repository states always report ready, and
 * the failed-snapshot calls find nothing.
 */
package org.zennoren.plugins.datatiering;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zennoren.plugins.datatiering.repository.Repository;
import org.zennoren.plugins.datatiering.repository.state.RepositoryState;

/** Plays the search cluster's snapshot side in the tests: fs repositories only, snapshots end in the state the test sets. */
class InMemorySnapshotsAdapter implements SnapshotsAdapter {
    /**
     * Maps each repository name to its repository.
     */
    final Map<String, Repository> repositories = new ConcurrentHashMap<>();
    /**
     * Maps a repository name to its snapshot names and the states they were recorded with; the
     * inner map exists only while the repository is saved.
     */
    final Map<String, Map<String, Snapshot.State>> snapshots = new ConcurrentHashMap<>();
    /**
     * Maps each restored index name to the searchable snapshot mounted under it; deleting
     * repositories or snapshots does not touch these entries.
     */
    final Map<String, SearchableSnapshot> mounted = new ConcurrentHashMap<>();
    /**
     * Read by every createSnapshot; volatile so a value the test thread sets is visible to code
     * running on other threads.
     */
    volatile Snapshot.State nextSnapshotState = Snapshot.State.SUCCESS;

    @Override
    public ClusterReadinessChecks checkReadiness() {
        // Reports the cluster ready and fs as its only repository type, so repository requests of
        // any other type, such as s3, can be refused.
        return new ClusterReadinessChecks(true, new ClusterReadinessChecks.Details(true, Set.of("fs"), true));
    }

    @Override
    public void saveRepository(Repository repository) {
        repositories.put(repository.name(), repository);
        // Saving again under the same name replaces the inner map and drops every snapshot
        // recorded there; RolloverTest uses this to start each test with an empty warm repository.
        snapshots.put(repository.name(), new ConcurrentHashMap<>());
    }

    @Override
    public void deleteRepository(String name) {
        repositories.remove(name);
        snapshots.remove(name);
    }

    @Override
    public boolean repositoryExists(String name) {
        return repositories.containsKey(name);
    }

    @Override
    public Optional<Repository> getRepository(String name) {
        return Optional.ofNullable(repositories.get(name));
    }

    @Override
    public List<Repository> getRepositories() {
        return List.copyOf(repositories.values());
    }

    @Override
    public boolean isRepositoryEmpty(String repository) {
        // A repository that was never saved counts as empty.
        return snapshots.getOrDefault(repository, Map.of()).isEmpty();
    }

    @Override
    public List<RepositoryState> getRepositoryStates() {
        // Each repository state is reported ready with an empty message.
        return repositories.values().stream().map(r -> new RepositoryState(r, true, "")).toList();
    }

    @Override
    public Optional<RepositoryState> getRepositoryState(String repository) {
        return getRepository(repository).map(r -> new RepositoryState(r, true, ""));
    }

    @Override
    public Set<String> fsRepositoryPaths() {
        return Set.of();
    }

    @Override
    public void createSnapshot(String repositoryName, String snapshotName, String indexName) {
        // Precondition: the repository must already be saved, or get returns null and put throws
        // NullPointerException. The index name is not stored.
        snapshots.get(repositoryName).put(snapshotName, nextSnapshotState);
    }

    @Override
    public Optional<Snapshot> getSnapshot(String repositoryName, String snapshotName) {
        // The identity map widens the wildcard Optional to Optional<Snapshot>, which a plain
        // assignment cannot do because Optional is not covariant; it compiles because a
        // SnapshotStatus is a Snapshot.
        return getSnapshotStatus(repositoryName, snapshotName).map(s -> s);
    }

    @Override
    public Optional<? extends SnapshotStatus> getSnapshotStatus(String repository, String snapshot) {
        // An unknown repository or snapshot gives an empty Optional.
        return Optional.ofNullable(snapshots.getOrDefault(repository, Map.of()).get(snapshot))
                .map(state -> new Status(repository, snapshot, state));
    }

    @Override
    public List<? extends SnapshotStatus> getRunningSnapshots() {
        // Always empty, even when a snapshot was recorded as IN_PROGRESS.
        return List.of();
    }

    @Override
    public void restoreSnapshot(String repositoryName, String snapshotName, String indexName, String restoredIndexName) {
        // Only the mount is recorded, and no snapshot has to exist; a second restore to the same
        // name replaces the first.
        mounted.put(restoredIndexName, new SearchableSnapshot(restoredIndexName, indexName, repositoryName, snapshotName));
    }

    @Override
    public boolean isSearchableSnapshot(String snapshotIndexName) {
        return mounted.containsKey(snapshotIndexName);
    }

    @Override
    public List<SearchableSnapshot> getSearchableSnapshots(String pattern) {
        // Turns the glob into a regex by replacing each * with .*, while other characters keep
        // their regex meaning. For example, test_warm_* becomes test_warm_.* and matches
        // test_warm_5. The copy into an ArrayList gives the caller a mutable list.
        return new ArrayList<>(mounted.values().stream().filter(s -> s.index().matches(pattern.replace("*", ".*"))).toList());
    }

    @Override
    public boolean deleteSnapshot(String repositoryName, String snapshotName) {
        // Returns true only when the snapshot was recorded in that repository.
        return snapshots.getOrDefault(repositoryName, Map.of()).remove(snapshotName) != null;
    }

    @Override
    public void deleteSnapshots(String repositoryName) {
        snapshots.getOrDefault(repositoryName, Map.of()).clear();
    }

    @Override
    public java.util.Collection<Snapshot> getFailedSnapshots(org.graylog2.indexer.indexset.IndexSet indexSet,
                                                             org.zennoren.plugins.datatiering.hotwarm.HotWarmDataTieringConfig config) {
        return List.of();
    }

    @Override
    public boolean deleteFailedSnapshot(org.graylog2.indexer.indexset.IndexSet indexSet, org.graylog2.indexer.indexset.IndexSetConfig indexSetConfig) {
        return true;
    }

    record Status(String repositoryName, String name, State state) implements SnapshotStatus {
        @Override
        public List<String> indices() {
            // Reports the snapshot name as the single index; the tests name each snapshot after
            // its index.
            return List.of(name);
        }

        @Override
        public String failureReason() {
            return null;
        }

        @Override
        public List<ShardFailureReason> shardFailureReasons() {
            return List.of();
        }

        @Override
        public ProgressInfo progressInfo() {
            return new ProgressInfo() {
                public long totalSize() {
                    return 100;
                }

                public long processedSize() {
                    // Progress is all or nothing: IN_PROGRESS reports 0 of 100 and any other state
                    // 100 of 100, so progress() is 0.0 or 1.0.
                    return state == State.IN_PROGRESS ? 0 : 100;
                }

                public double progress() {
                    return processedSize() / 100.0;
                }
            };
        }
    }
}
