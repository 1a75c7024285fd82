package org.zennoren.plugins.datatiering;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.datatiering.hotwarm.HotWarmDataTieringConfig;
import org.zennoren.plugins.datatiering.repository.Repository;
import org.zennoren.plugins.datatiering.repository.state.RepositoryState;
import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indexset.IndexSetConfig;

/**
 * Version-independent wrapper for the search backend's snapshot and repository operations.
 */
public interface SnapshotsAdapter {

    /**
     * The unsupported fallback answers this call with a not-ready result instead of throwing, so
     * callers can check readiness before other calls.
     */
    ClusterReadinessChecks checkReadiness();

    void saveRepository(Repository repository);
    void deleteRepository(String name);
    boolean repositoryExists(String name);
    Optional<Repository> getRepository(String name);
    List<Repository> getRepositories();
    boolean isRepositoryEmpty(String repository);

    List<RepositoryState> getRepositoryStates();
    Optional<RepositoryState> getRepositoryState(String repository);

    Set<String> fsRepositoryPaths();

    void createSnapshot(String repositoryName, String snapshotName, String indexName);
    Optional<Snapshot> getSnapshot(String repositoryName, String snapshotName);
    Optional<? extends SnapshotStatus> getSnapshotStatus(String repository, String snapshot);
    List<? extends SnapshotStatus> getRunningSnapshots();

    void restoreSnapshot(String repositoryName, String snapshotName, String indexName, String restoredIndexName);
    boolean isSearchableSnapshot(String snapshotIndexName);
    /**
     * Takes an index wildcard pattern, not a single index name.
     */
    List<SearchableSnapshot> getSearchableSnapshots(String searchableSnapshotIndexWilcardPattern);

    boolean deleteSnapshot(String repositoryName, String snapshotName);

    /**
     * Removes all snapshots in the repository; deleteSnapshot removes one.
     */
    void deleteSnapshots(String repositoryName);

    /**
     * The failed or partial snapshots of the index set's rollover candidates in its warm tier
     * repository.
     */
    Collection<Snapshot> getFailedSnapshots(IndexSet indexSet, HotWarmDataTieringConfig hotWarmDataTieringConfig);

    /**
     * Deletes the first failed snapshot of the index set, so that its rollover can start again.
     */
    boolean deleteFailedSnapshot(IndexSet indexSet, IndexSetConfig indexSetConfig);
}
