/*
 * Runs the two Iceberg maintenance actions for one table through an IcebergActionRunner and turns
 * the runner's callbacks into job progress. Each method builds a DefaultIcebergActionContext from
 * three pieces: a cached cancellation check, a callback through which the runner sets the total,
 * and a callback that adds finished units. The shared total and done counters let progress be
 * reported as a percentage. When the runner never reports a total, progress is set to 100 so the
 * job does not appear stuck.
 */
package org.zennoren.plugins.datalake.archive;

import com.google.common.base.Stopwatch;
import com.google.common.base.Suppliers;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datalake.iceberg.IcebergActionRunner;
import org.zennoren.plugins.datalake.iceberg.IcebergTableLoader;
import org.zennoren.plugins.datalake.iceberg.actions.DefaultIcebergActionContext;
import org.zennoren.plugins.datalake.iceberg.filter.TimeRangeFilterExpression;
import org.zennoren.scheduler.JobExecutionContext;
import org.graylog2.plugin.Tools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataLakeOptimizeOperation {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeOptimizeOperation.class);
    /**
     * The runner is taken from the provider at the start of each operation call.
     */
    private final Provider<IcebergActionRunner> actionRunnerProvider;

    @Inject
    public DataLakeOptimizeOperation(final Provider<IcebergActionRunner> actionRunnerProvider) {
        this.actionRunnerProvider = actionRunnerProvider;
    }

    public void compactDataFiles(final JobExecutionContext ctx,
                                 final Table table,
                                 final long targetFileSizeBytes,
                                 final Optional<Integer> maxConcurrentFileGroupRewrites) {
        final IcebergActionRunner runner = actionRunnerProvider.get();
        // total is set by the runner through total::set; done adds up the counts passed to the
        // progress callback.
        final var total = new AtomicLong(0);
        final var done = new AtomicLong(0);
        final var actionContext = new DefaultIcebergActionContext(
                // Make this call cheap by keeping results for a while: cancelled -> asked
                // multiple times during long-running Iceberg actions
                Suppliers.memoizeWithExpiration(() -> ctx.isShuttingDown() || ctx.isCancelled(), Duration.ofSeconds(1)),
                total::set,
                num -> ctx.updateProgress(Tools.percentageOfRounded(total.get(), done.addAndGet(num)))
        );
        // Compaction is limited to data from the epoch up to the instant returned by
        // ArchiveUtils.toPreviousHour for the current time.
        final var filter = TimeRangeFilterExpression.of(Instant.ofEpochMilli(0), ArchiveUtils.toPreviousHour(Instant.now()), true, false);
        LOG.info("Starting data files compaction for table <{}> (filter: {})", table.name(), filter);
        runner.runCompactDataFiles(table, filter.toExpression(), targetFileSizeBytes, maxConcurrentFileGroupRewrites, actionContext);

        // A total of 0 means the runner found nothing to compact, so progress is forced to 100.
        if (total.get() > 0) {
            LOG.info("Finished compaction of <{}> data files for table <{}>", total.get(), table.name());
        } else {
            LOG.info("No files to compact for table <{}>", table.name());
            ctx.updateProgress(100);
        }
    }

    /**
     * Expiration takes the table loader and identifier rather than a loaded table and passes both
     * to the runner.
     */
    public void expireSnapshots(final JobExecutionContext ctx, final IcebergTableLoader tableLoader, final TableIdentifier tableId, final Duration expireOlderThan, final int retainLast) {
        final IcebergActionRunner runner = actionRunnerProvider.get();
        final var total = new AtomicLong(0);
        final var done = new AtomicLong(0);
        final var actionContext = new DefaultIcebergActionContext(
                // Make this call cheap by keeping results for a while: cancelled -> asked
                // multiple times during long-running Iceberg actions
                Suppliers.memoizeWithExpiration(() -> ctx.isShuttingDown() || ctx.isCancelled(), Duration.ofSeconds(1)),
                total::set,
                num -> {
                    // Do not update progress for every single deletion.
                    long newDone = done.addAndGet(num);
                    // Skip progress updates while the total is unknown.
                    if (total.get() > 0) {
                        // Report every 10%
                        long chunkSize = Math.max(total.get() / 10, 1);
                        // Example: total 250 gives chunkSize 25, so updates fire when done is
                        // exactly 25, 50, ... and at 250 or beyond; a total under 10 gives
                        // chunkSize 1, so every callback reports.
                        if (newDone % chunkSize == 0 || newDone >= total.get()) {
                            ctx.updateProgress(Tools.percentageOfRounded(total.get(), newDone));
                        }
                    }
                }
        );
        LOG.info("Starting snapshot expiration for table <{}>", tableId);
        final var sw = Stopwatch.createStarted();
        // Snapshots older than now minus expireOlderThan are eligible, e.g. 7 days back for a
        // 7-day setting, subject to keeping the last retainLast.
        runner.runExpireSnapshots(tableLoader, tableId, Instant.now().minus(expireOlderThan), retainLast, actionContext);

        if (total.get() > 0) {
            LOG.info("Finished expiration of <{}> snapshot(s) for table <{}> in {}", total.get(), tableId, sw.stop());
        } else {
            LOG.info("No snapshots to expire for table <{}>", tableId);
            ctx.updateProgress(100);
            // The stopwatch is also stopped on this path; the other path stops it inside the log
            // call.
            sw.stop();
        }
    }
}
