/*
 * Configures and runs two Iceberg maintenance actions, data file compaction and snapshot expiry.
 * Both actions receive an IcebergActionContext from the caller. The injected shutdown timeout is
 * handed to the rewrite action.
 */
package org.zennoren.plugins.datalake.iceberg;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.expressions.Expression;
import org.zennoren.plugins.datalake.iceberg.actions.IcebergActionContext;
import org.zennoren.plugins.datalake.iceberg.actions.IcebergExpireSnapshotsAction;
import org.zennoren.plugins.datalake.iceberg.actions.IcebergRewriteDataFilesAction;

public class IcebergActionRunner {
    private final Duration shutdownTimeout;

    @Inject
    public IcebergActionRunner(
            @Named("shutdown_timeout") int shutdownTimeout) {
        // The injected value is read as milliseconds.
        this.shutdownTimeout = Duration.ofMillis(shutdownTimeout);
    }

    @VisibleForTesting
    IcebergActionRunner() {
        // The test constructor uses 60000 ms, which is 60 seconds.
        this(60000);
    }

    public void runCompactDataFiles(Table table,
                                    Expression filter,
                                    long targetFileSizeBytes,
                                    Optional<Integer> maxConcurrentFileGroupRewrites,
                                    IcebergActionContext actionContext) {
        // All options are passed as strings. Partial progress is disabled, and min-input-files of
        // 1 allows rewriting a group containing a single file.
        final var action = new IcebergRewriteDataFilesAction(table, actionContext, shutdownTimeout);
        action.option("target-file-size-bytes", Long.toString(targetFileSizeBytes));
        action.option("partial-progress.enabled", "false");
        // The concurrency comes from IcebergActionRunnerAdvisor, which uses a positive configured
        // value or otherwise derives one from free heap.
        action.option("max-concurrent-file-group-rewrites", Integer.toString(IcebergActionRunnerAdvisor.getMaxConcurrentFileGroupRewrites(maxConcurrentFileGroupRewrites)));
        action.option("min-input-files", "1");

        // A null filter fails with a NullPointerException here, after the options are set but
        // before execute() runs.
        action.filter(Objects.requireNonNull(filter, "filter can't be null"));
        action.execute();
    }

    public void runExpireSnapshots(IcebergTableLoader tableLoader, TableIdentifier tableId, Instant expireOlderThan, int retainLast, IcebergActionContext actionContext) {
        // Passes a null executor.
        doRunExpireSnapshots(tableLoader, tableId, expireOlderThan, retainLast, actionContext, null);
    }

    @VisibleForTesting
    void doRunExpireSnapshots(IcebergTableLoader tableLoader, TableIdentifier tableId, Instant expireOlderThan, int retainLast, IcebergActionContext actionContext, @Nullable ExecutorService executor) {
        final var action = new IcebergExpireSnapshotsAction(tableLoader, tableId, actionContext);
        // The Instant is passed to the action as epoch milliseconds.
        action.expireOlderThan(expireOlderThan.toEpochMilli());
        action.retainLast(retainLast);
        action.executeDeleteWith(executor);
        action.execute();
    }
}
