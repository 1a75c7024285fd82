/*
 * Runs two maintenance actions on an Iceberg table through IcebergActionRunner on behalf of a
 * scheduler job: data-file compaction and snapshot expiration. Each method gets a fresh runner
 * from the provider and builds an action context. The context holds a stop check, a setter for the
 * total work count and a callback for completed counts, which the method turns into percentage
 * progress on the job context. After the runner returns, each method logs the total, or sets
 * progress to 100 when no total was reported.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Suppliers;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.iceberg.Table;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergActionRunner;
import org.zennoren.plugins.datawarehouse.iceberg.TimeRangeFilterExpression;
import org.zennoren.plugins.datawarehouse.iceberg.actions.DefaultIcebergActionContext;
import org.zennoren.scheduler.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataWarehouseOptimizeOperation {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseOptimizeOperation.class);

    private final Provider<IcebergActionRunner> actionRunnerProvider;

    @Inject
    public DataWarehouseOptimizeOperation(Provider<IcebergActionRunner> actionRunnerProvider) {
        this.actionRunnerProvider = actionRunnerProvider;
    }

    /**
     * Progress is done divided by total, times 100, floored. For example, with total 40 after 10
     * completed rewrite jobs it reports 25.
     */
    public void compactDataFiles(JobExecutionContext ctx, Table table, long targetFileSizeBytes) {
        final var runner = actionRunnerProvider.get();

        final var total = new AtomicLong(0);
        final var done = new AtomicLong(0);

        // The stop check is memoised for one second, so the shutdown and cancel flags are read at
        // most once per second however often the runner asks.
        final var actionContext = new DefaultIcebergActionContext(
                // stopping
                Suppliers.memoizeWithExpiration(() -> ctx.isShuttingDown() || ctx.isCancelled(), Duration.ofSeconds(1)),
                // set number of total rewrite jobs when available
                total::set,
                // increment the number of rewrite jobs done after each completed batch
                num -> ctx.updateProgress((int) Math.floor((float) done.addAndGet(num) / total.get() * 100))
        );

        // Compacts data from the epoch up to the start of the previous full UTC hour, leaving the
        // most recent data out of the rewrite.
        final TimeRangeFilterExpression filter = TimeRangeFilterExpression.of(Instant.ofEpochMilli(0L), toPreviousHour(Instant.now()), true, false);

        LOG.info("Starting data files compaction for table <{}> (filter: {})", table.name(), filter);
        runner.runCompactDataFiles(table, filter.toExpression(), targetFileSizeBytes, actionContext);

        // total stays 0 unless the runner reported a count. That case is logged as nothing to
        // compact, and progress is forced to 100.
        if (total.get() > 0) {
            LOG.info("Finished compaction of <{}> data files for table <{}>", total.get(), table.name());
        } else {
            LOG.info("No files to compact");
            ctx.updateProgress(100);
        }
    }

    @VisibleForTesting
    Instant toPreviousHour(Instant instant) {
        return instant.atZone(ZoneOffset.UTC)
                .withMinute(0)
                .withSecond(0)
                .withNano(0)
                .minusHours(1)
                .toInstant();
    }

    public void expireSnapshots(JobExecutionContext ctx, Table table, Duration expireOlderThan, int retainLast) {
        final var runner = actionRunnerProvider.get();

        final var total = new AtomicLong(0);
        final var done = new AtomicLong(0);

        final var actionContext = new DefaultIcebergActionContext(
                // stopping
                Suppliers.memoizeWithExpiration(() -> ctx.isShuttingDown() || ctx.isCancelled(), Duration.ofSeconds(1)),
                // set number of snapshots to delete when available
                total::set,
                // set current progress in when adding the number of deleted files
                num -> {
                    // With total 250 the chunk size is 25, so progress is reported when done
                    // reaches exactly 25, 50, 75 and so on, and once done is at or past 250. With
                    // total 5 the chunk is 1, so every count is reported. Increments that jump
                    // over a multiple are not reported until the next exact multiple or the end.
                    final long newDone = done.addAndGet(num);
                    // don't report on every delete manifest, just at every 10th of the total
                    if (total.get() > 0) {
                        final long chunkSize = Math.max(total.get() / 10L, 1L);
                        if (newDone % chunkSize == 0 || newDone >= total.get()) {
                            ctx.updateProgress((int) Math.floor((float) newDone / total.get() * 100));
                        }
                    }
                }
        );

        LOG.info("Starting snapshot expiration for table <{}>", table.name());
        // The cutoff is the current time minus expireOlderThan. retainLast is passed to the runner
        // unchanged.
        runner.runExpireSnapshots(table, Instant.now().minus(expireOlderThan), retainLast, actionContext);

        // As with compaction, a total still at 0 means the runner reported nothing to expire, so
        // progress is set to 100 directly.
        if (total.get() > 0) {
            LOG.info("Finished expiration of <{}> snapshot(s) for table <{}>", total.get(), table.name());
        } else {
            LOG.info("No snapshots to expire");
            ctx.updateProgress(100);
        }
    }
}
