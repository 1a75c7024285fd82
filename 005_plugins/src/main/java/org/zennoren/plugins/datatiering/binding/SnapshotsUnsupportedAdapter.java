/*
 * Fallback SnapshotsAdapter that reports the cluster as not ready and rejects everything else.
 * Apart from checkReadiness, each method throws an UnsupportedOperationException whose message
 * names the search version given to the constructor. This includes the query methods, which
 * therefore never return an empty Optional, an empty list or false.
 */
package org.zennoren.plugins.datatiering.binding;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.datatiering.ClusterReadinessChecks;
import org.zennoren.plugins.datatiering.SearchableSnapshot;
import org.zennoren.plugins.datatiering.Snapshot;
import org.zennoren.plugins.datatiering.SnapshotStatus;
import org.zennoren.plugins.datatiering.SnapshotsAdapter;
import org.zennoren.plugins.datatiering.hotwarm.HotWarmDataTieringConfig;
import org.zennoren.plugins.datatiering.repository.Repository;
import org.zennoren.plugins.datatiering.repository.state.RepositoryState;
import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.storage.SearchVersion;
import org.jetbrains.annotations.NotNull;

/**
 * This is a default "null" implementation of Snapshots Adapter which does not support anything; it is used
 * when no binding matches the detected search version.
 */
public class SnapshotsUnsupportedAdapter implements SnapshotsAdapter {

    /**
     * Only read when building the exception message.
     */
    private final SearchVersion searchMajorVersion;

    public SnapshotsUnsupportedAdapter(SearchVersion searchMajorVersion) {
        this.searchMajorVersion = searchMajorVersion;
    }

    @Override
    public ClusterReadinessChecks checkReadiness() {
        // Returns instead of throwing, so readiness can be queried on any version; the top-level
        // flag is false.
        return new ClusterReadinessChecks(false, new ClusterReadinessChecks.Details(false, Collections.emptySet(), false));
    }

    @Override
    public void saveRepository(Repository repository) {
        // Each write method below fails the same way, before anything reaches the cluster.
        throw unsupportedException();
    }

    @Override
    public void deleteRepository(String name) {
        throw unsupportedException();
    }

    /**
     * Throws rather than returning Optional.empty(), so a caller cannot mistake an unsupported
     * version for a missing repository.
     */
    @Override
    public Optional<Repository> getRepository(String name) {
        throw unsupportedException();
    }

    @Override
    public List<Repository> getRepositories() {
        throw unsupportedException();
    }

    @Override
    public List<RepositoryState> getRepositoryStates() {
        throw unsupportedException();
    }

    @Override
    public boolean isRepositoryEmpty(String repository) {
        throw unsupportedException();
    }

    /**
     * Also throws, so existence checks need the same exception handling as writes.
     */
    @Override
    public boolean repositoryExists(String name) {
        throw unsupportedException();
    }

    @Override
    public Optional<RepositoryState> getRepositoryState(String repository) {
        throw unsupportedException();
    }

    @Override
    public Set<String> fsRepositoryPaths() {
        throw unsupportedException();
    }

    @Override
    public void createSnapshot(String repositoryName, String snapshotName, String indexName) {
        throw unsupportedException();
    }

    @Override
    public Optional<? extends SnapshotStatus> getSnapshotStatus(String repository, String snapshot) {
        throw unsupportedException();
    }

    @Override
    public Optional<Snapshot> getSnapshot(String repositoryName, String snapshotName) {
        throw unsupportedException();
    }

    @Override
    public List<? extends SnapshotStatus> getRunningSnapshots() {
        throw unsupportedException();
    }

    @Override
    public void restoreSnapshot(String repositoryName, String snapshotName, String indexName, String restoredIndexName) {
        throw unsupportedException();
    }

    @Override
    public boolean isSearchableSnapshot(String index) {
        // Throws instead of answering false for any index name.
        throw unsupportedException();
    }

    @Override
    public List<SearchableSnapshot> getSearchableSnapshots(String indexWildcard) {
        throw unsupportedException();
    }

    @Override
    public boolean deleteSnapshot(String repositoryName, String snapshotname) {
        throw unsupportedException();
    }

    @Override
    public void deleteSnapshots(String repositoryName) {
        throw unsupportedException();
    }

    /**
     * No empty collection here either; a caller checking for failed snapshots gets the exception.
     */
    @Override
    public Collection<Snapshot> getFailedSnapshots(IndexSet indexSet, HotWarmDataTieringConfig hotWarmDataTieringConfig) {
        throw unsupportedException();
    }

    @Override
    public boolean deleteFailedSnapshot(IndexSet indexSet, IndexSetConfig indexSetConfig) {
        // Throws before any snapshot is deleted.
        throw unsupportedException();
    }

    /**
     * A new exception per call; its message appends the version's string form to a fixed text.
     */
    @NotNull
    private UnsupportedOperationException unsupportedException() {
        return new UnsupportedOperationException("SearchableSnapshots are not supported for " + searchMajorVersion);
    }
}
