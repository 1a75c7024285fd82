/*
 * Runs Iceberg table maintenance: compacting data files through a rewrite action and expiring old
 * snapshots through an expire action. Each run builds a fresh action for the given table and
 * context, sets its options and executes it within the call. The shutdown timeout is injected in
 * milliseconds, kept as a Duration and handed only to the rewrite action.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.apache.iceberg.Table;
import org.apache.iceberg.expressions.Expression;
import org.zennoren.plugins.datawarehouse.iceberg.actions.IcebergActionContext;
import org.zennoren.plugins.datawarehouse.iceberg.actions.IcebergExpireSnapshotsAction;
import org.zennoren.plugins.datawarehouse.iceberg.actions.IcebergRewriteDataFilesAction;

public class IcebergActionRunner {

    private final Duration shutdownTimeout;

    @Inject
    public IcebergActionRunner(@Named("shutdown_timeout") int shutdownTimeout) {
        // The injected number is read as milliseconds, so 60000 becomes a one-minute Duration; the
        // test constructor uses exactly that value.
        this.shutdownTimeout = Duration.ofMillis(shutdownTimeout);
    }

    @VisibleForTesting
    IcebergActionRunner() {
        this(60_000);
    }

    public void runCompactDataFiles(Table table, Expression filter, long targetFileSizeBytes, IcebergActionContext context) {
        var action = new IcebergRewriteDataFilesAction(table, context, shutdownTimeout);

        // Options are passed as strings; partial progress is disabled so the rewrite commits its
        // result as a whole, and a minimum of one input file lets even a group with a single file
        // be rewritten.
        action.option("target-file-size-bytes", Long.toString(targetFileSizeBytes));
        action.option("partial-progress.enabled", "false");
        action.option("min-input-files", "1");

        // A null filter fails here with a NullPointerException, before the action executes.
        action.filter(Objects.requireNonNull(filter, "filter can't be null"));

        action.execute();
    }

    public void runExpireSnapshots(Table table, Instant expireOlderThan, int retainLast, IcebergActionContext context) {
        // No executor is passed on this path; the package-private variant lets tests supply one
        // for the deletes.
        doRunExpireSnapshots(table, expireOlderThan, retainLast, context, null);
    }

    @VisibleForTesting
    void doRunExpireSnapshots(Table table, Instant expireOlderThan, int retainLast, IcebergActionContext context, @Nullable ExecutorService executor) {
        var action = new IcebergExpireSnapshotsAction(table, context);

        // The cutoff instant is handed to the action as epoch milliseconds.
        action.expireOlderThan(expireOlderThan.toEpochMilli());
        action.retainLast(retainLast);
        action.executeDeleteWith(executor);

        action.execute();
    }
}
