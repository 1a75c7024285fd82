/*
 * Set up with the fluent setters, then run with execute, which loads the table fresh and builds
 * Iceberg's ExpireSnapshots from them. apply computes the snapshots to remove without changing the
 * table, so the total is known and a cancellation can still stop the action before commit removes
 * anything.
 */
package org.zennoren.plugins.datalake.iceberg.actions;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.iceberg.ExpireSnapshots;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datalake.iceberg.IcebergTableLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes the snapshots of a table that are older than the cutoff, keeping at least the last
 * ones, and deletes the files only they referenced. The units of work are the expired snapshots.
 */
public class IcebergExpireSnapshotsAction {
    private static final Logger LOG = LoggerFactory.getLogger(IcebergExpireSnapshotsAction.class);

    private final IcebergTableLoader tableLoader;
    private final TableIdentifier tableId;
    private final IcebergActionContext actionContext;
    /**
     * Long.MIN_VALUE expires no snapshot by age until expireOlderThan sets a cutoff.
     */
    private long expireOlderThan = Long.MIN_VALUE;
    private int retainLast = 1;
    @Nullable
    private ExecutorService deleteExecutor;

    public IcebergExpireSnapshotsAction(IcebergTableLoader tableLoader, TableIdentifier tableId, IcebergActionContext actionContext) {
        this.tableLoader = tableLoader;
        this.tableId = tableId;
        this.actionContext = actionContext;
    }

    public IcebergExpireSnapshotsAction expireOlderThan(long timestampMillis) {
        this.expireOlderThan = timestampMillis;
        return this;
    }

    public IcebergExpireSnapshotsAction retainLast(int numSnapshots) {
        this.retainLast = numSnapshots;
        return this;
    }

    public IcebergExpireSnapshotsAction executeDeleteWith(@Nullable ExecutorService executorService) {
        this.deleteExecutor = executorService;
        return this;
    }

    public void execute() {
        final Table table = tableLoader.loadTable(tableId);
        final ExpireSnapshots expireSnapshots = table.expireSnapshots()
                .expireOlderThan(expireOlderThan)
                .retainLast(retainLast);
        // Without an executor, Iceberg's own delete handling is left in place.
        if (deleteExecutor != null) {
            expireSnapshots.executeDeleteWith(deleteExecutor);
        }
        final List<Snapshot> expired = expireSnapshots.apply();
        actionContext.setTotal(expired.size());
        // With nothing to expire the total is 0 and no commit is made.
        if (expired.isEmpty()) {
            return;
        }
        // Cancellation is checked only once, before the commit; once the commit starts, the file
        // deletions it triggers run to the end.
        if (actionContext.isCancelled()) {
            throw new IcebergActionCancelledException("Snapshot expiration of table <" + tableId + "> cancelled");
        }
        expireSnapshots.commit();
        LOG.debug("Expired {} snapshot(s) of table <{}>", expired.size(), tableId);
        // Progress comes only after the commit, one unit per snapshot; e.g. 3 expired snapshots
        // give setTotal(3) and then three reportDone(1) calls.
        expired.forEach(snapshot -> actionContext.reportDone(1));
    }
}
