/*
 * Carries out the two Iceberg maintenance steps for a single table. Each step fetches an
 * IcebergActionRunner from the provider and hands it a DefaultIcebergActionContext. That context
 * wires up three callbacks: a cancellation check, a setter for the total amount of work, and a
 * per-item callback that turns done/total into percent progress on the job context. If the runner
 * reports no work, progress is set to 100 directly.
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

    /**
     * The provider is queried anew on each call, so each operation works with the runner it
     * obtains there.
     */
    private final Provider<IcebergActionRunner> actionRunnerProvider;

    @Inject
    public DataWarehouseOptimizeOperation(Provider<IcebergActionRunner> actionRunnerProvider) {
        this.actionRunnerProvider = actionRunnerProvider;
    }

    /**
     * Progress is done divided by total: with a total of 200, reaching 50 done files reports
     * floor(0.25 × 100) = 25.
     */
    public void compactDataFiles(JobExecutionContext ctx, Table table, long targetFileSizeBytes) {
        IcebergActionRunner actionRunner = actionRunnerProvider.get();

        AtomicLong total = new AtomicLong(0);
        AtomicLong done = new AtomicLong(0);
        DefaultIcebergActionContext actionContext = new DefaultIcebergActionContext(
                Suppliers.memoizeWithExpiration(() -> ctx.isShuttingDown() || ctx.isCancelled(), Duration.ofSeconds(1)),
                total::set,
                num -> ctx.updateProgress((int) Math.floor(((float) done.addAndGet(num) / total.get()) * 100))
        );

        // Only data from the epoch up to the start of the previous UTC hour is compacted, leaving
        // the latest partial hours untouched.
        TimeRangeFilterExpression filter = TimeRangeFilterExpression.of(
                Instant.ofEpochMilli(0),
                toPreviousHour(Instant.now()),
                true, false
        );

        LOG.info("Starting data files compaction for table <{}> (filter: {})", table.name(), filter);

        actionRunner.runCompactDataFiles(table, filter.toExpression(), targetFileSizeBytes, actionContext);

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
        IcebergActionRunner actionRunner = actionRunnerProvider.get();

        AtomicLong total = new AtomicLong(0);
        AtomicLong done = new AtomicLong(0);
        DefaultIcebergActionContext actionContext = new DefaultIcebergActionContext(
                Suppliers.memoizeWithExpiration(() -> ctx.isShuttingDown() || ctx.isCancelled(), Duration.ofSeconds(1)),
                total::set,
                num -> {
                    final long newDone = done.addAndGet(num);
                    if (total.get() > 0) {
                        // Report progress roughly every tenth of the total, at least every step
                        final long chunkSize = Math.max(total.get() / 10, 1);
                        if (newDone % chunkSize == 0 || newDone >= total.get()) {
                            ctx.updateProgress((int) Math.floor(((float) newDone / total.get()) * 100));
                        }
                    }
                }
        );

        LOG.info("Starting snapshot expiration for table <{}>", table.name());

        // The cutoff is now minus the age: with the default 7 days, snapshots older than a week
        // are eligible, subject to keeping retainLast.
        actionRunner.runExpireSnapshots(table, Instant.now().minus(expireOlderThan), retainLast, actionContext);

        if (total.get() > 0) {
            LOG.info("Finished expiration of <{}> snapshot(s) for table <{}>", total.get(), table.name());
        } else {
            LOG.info("No snapshots to expire");
            ctx.updateProgress(100);
        }
    }

}
