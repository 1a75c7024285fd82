package org.zennoren.plugins.datatiering;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import jakarta.inject.Inject;
import com.google.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes every snapshot of a warm tier repository before the repository itself is removed, so no
 * snapshots are left behind in the storage. The adapter is looked up on use, so the listener can be
 * created before the search version is known.
 */
public class SnapshotsEventListener {
    private static final Logger LOG = LoggerFactory.getLogger(SnapshotsEventListener.class);

    private final Provider<SnapshotsAdapter> snapshotsAdapter;

    @Inject
    public SnapshotsEventListener(EventBus eventBus, Provider<SnapshotsAdapter> snapshotsAdapter) {
        this.snapshotsAdapter = snapshotsAdapter;
        eventBus.register(this);
    }

    @Subscribe
    public void handleRepositoryDeletion(RepositoryDeletionRequested event) {
        final SnapshotsAdapter adapter = snapshotsAdapter.get();
        if (adapter.repositoryExists(event.repositoryName())) {
            LOG.info("Deleting the snapshots of repository <{}> before it is removed", event.repositoryName());
            adapter.deleteSnapshots(event.repositoryName());
            adapter.deleteRepository(event.repositoryName());
        }
    }

    /**
     * Posted on the host's event bus to remove a repository together with its snapshots.
     */
    public record RepositoryDeletionRequested(String repositoryName) {
    }
}
