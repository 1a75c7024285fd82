/*
 * execute pins the current snapshot, lets a private SizeBasedDataRewriter subclass take the
 * recognized options and split that snapshot's scan into groups per partition, then rewrites the
 * groups on a fixed thread pool. Each task reads a group's records, writes them through a fanout
 * writer and stores the new files on the group. A failure, an interruption, a skipped group or a
 * cancellation aborts the groups already rewritten; only a complete set reaches
 * RewriteDataFilesCommitManager.
 */
package org.zennoren.plugins.datalake.iceberg.actions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.iceberg.DataFile;
import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.StructLike;
import org.apache.iceberg.Table;
import org.apache.iceberg.actions.ImmutableRewriteDataFiles;
import org.apache.iceberg.actions.RewriteDataFilesCommitManager;
import org.apache.iceberg.actions.RewriteFileGroup;
import org.apache.iceberg.actions.SizeBasedDataRewriter;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.Expressions;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.io.FanoutDataWriter;
import org.zennoren.plugins.datalake.iceberg.IcebergReaderFactory;
import org.zennoren.plugins.datalake.iceberg.IcebergWriterFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compacts the data files of a table: the files matching the filter are planned into groups per
 * partition by Iceberg's size-based planner, every group is read and written again as files of the
 * target size, and all rewritten groups are committed in one replace commit. The options are the
 * ones of Iceberg's rewrite-data-files action. The units of work are the input files.
 */
public class IcebergRewriteDataFilesAction {
    private static final Logger LOG = LoggerFactory.getLogger(IcebergRewriteDataFilesAction.class);
    /**
     * Read by execute itself to size the thread pool and passed to the rewriter only if it lists
     * the name as valid; values below 1 become 1, and a non-numeric value makes execute throw
     * NumberFormatException.
     */
    public static final String MAX_CONCURRENT_FILE_GROUP_REWRITES = "max-concurrent-file-group-rewrites";

    private final Table table;
    private final IcebergActionContext actionContext;
    private final Duration shutdownTimeout;
    private final Map<String, String> options = new HashMap<>();
    /**
     * Starts as alwaysTrue so each filter call narrows by AND; filter(a) then filter(b) selects
     * files matching both.
     */
    private Expression filter = Expressions.alwaysTrue();

    public IcebergRewriteDataFilesAction(Table table, IcebergActionContext actionContext, Duration shutdownTimeout) {
        this.table = table;
        this.actionContext = actionContext;
        this.shutdownTimeout = shutdownTimeout;
    }

    public IcebergRewriteDataFilesAction option(String name, String value) {
        options.put(name, value);
        return this;
    }

    public IcebergRewriteDataFilesAction filter(Expression expression) {
        this.filter = Expressions.and(filter, expression);
        return this;
    }

    public void execute() {
        final Snapshot startingSnapshot = table.currentSnapshot();
        // A table without any snapshot has no files to compact, so the total is 0 and nothing is
        // committed.
        if (startingSnapshot == null) {
            actionContext.setTotal(0);
            return;
        }
        final Rewriter rewriter = new Rewriter(table);
        final Map<String, String> rewriterOptions = new HashMap<>();
        options.forEach((name, value) -> {
            if (rewriter.validOptions().contains(name)) {
                rewriterOptions.put(name, value);
            }
        });
        rewriter.init(rewriterOptions);

        // Planning uses the pinned snapshot id, and the commit manager gets the same id, so the
        // replace commit is based on the state the groups were planned from.
        final List<RewriteFileGroup> groups = planGroups(rewriter, startingSnapshot.snapshotId());
        // The total counts input files, to match reportDone(group.numFiles()); groups of 3 and 5
        // files give 8.
        actionContext.setTotal(groups.stream().mapToLong(RewriteFileGroup::numFiles).sum());
        if (groups.isEmpty()) {
            return;
        }

        final int concurrency = Math.max(1, Integer.parseInt(options.getOrDefault(MAX_CONCURRENT_FILE_GROUP_REWRITES, "1")));
        final ExecutorService executor = Executors.newFixedThreadPool(concurrency);
        final RewriteDataFilesCommitManager commitManager = new RewriteDataFilesCommitManager(table, startingSnapshot.snapshotId());
        final Set<RewriteFileGroup> rewritten = new HashSet<>();
        try {
            final List<Future<RewriteFileGroup>> futures = new ArrayList<>();
            for (RewriteFileGroup group : groups) {
                futures.add(executor.submit(() -> {
                    // Once the job is cancelled, every group not yet started returns null instead
                    // of being rewritten.
                    if (actionContext.isCancelled()) {
                        return null;
                    }
                    group.setOutputFiles(rewriter.rewrite(group.fileScans()));
                    actionContext.reportDone(group.numFiles());
                    return group;
                }));
            }
            for (Future<RewriteFileGroup> future : futures) {
                final RewriteFileGroup group = future.get();
                if (group != null) {
                    rewritten.add(group);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // abortFileGroup deletes the output files of a group so no unreferenced files stay
            // behind.
            rewritten.forEach(commitManager::abortFileGroup);
            throw new IcebergActionCancelledException("Compaction of table <" + table.name() + "> interrupted");
        } catch (ExecutionException e) {
            rewritten.forEach(commitManager::abortFileGroup);
            throw new IllegalStateException("Compaction of table <" + table.name() + "> failed", e.getCause());
        } finally {
            // Runs on success and failure alike, so the pool is shut down in every case.
            shutdown(executor);
        }

        // Fewer rewritten groups than planned means some task saw the cancellation and returned
        // null; a partial set is never committed.
        if (actionContext.isCancelled() || rewritten.size() < groups.size()) {
            rewritten.forEach(commitManager::abortFileGroup);
            throw new IcebergActionCancelledException("Compaction of table <" + table.name() + "> cancelled");
        }
        // All groups go into one replace commit; if the commit fails, the new files are cleaned
        // up.
        commitManager.commitOrClean(rewritten);
        LOG.debug("Rewrote {} file group(s) of table <{}>", rewritten.size(), table.name());
    }

    private List<RewriteFileGroup> planGroups(Rewriter rewriter, long snapshotId) {
        final Map<String, List<FileScanTask>> tasksByPartition = new LinkedHashMap<>();
        final Map<String, StructLike> partitions = new HashMap<>();
        // ignoreResiduals makes each task cover its whole file; otherwise rows not matching the
        // filter would be missing from the output while the old file is still replaced.
        try (CloseableIterable<FileScanTask> tasks = table.newScan().useSnapshot(snapshotId).filter(filter).ignoreResiduals().planFiles()) {
            for (FileScanTask task : tasks) {
                final PartitionSpec spec = table.specs().get(task.file().specId());
                // The key combines spec id and partition path, e.g. "0/bucket=3", so equal
                // partition values under different specs stay apart; LinkedHashMap keeps
                // partitions in the order they first appear.
                final String key = task.file().specId() + "/" + spec.partitionToPath(task.file().partition());
                tasksByPartition.computeIfAbsent(key, k -> new ArrayList<>()).add(task);
                partitions.putIfAbsent(key, task.file().partition());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final List<RewriteFileGroup> groups = new ArrayList<>();
        tasksByPartition.forEach((key, tasks) -> {
            // globalIndex counts across partitions, partitionIndex restarts per partition: two
            // groups in partition A get 0/0 and 1/1, then one group in B gets 2/0.
            int partitionIndex = 0;
            for (List<FileScanTask> groupTasks : rewriter.planFileGroups(tasks)) {
                groups.add(new RewriteFileGroup(ImmutableRewriteDataFiles.FileGroupInfo.builder()
                        .globalIndex(groups.size())
                        .partitionIndex(partitionIndex++)
                        .partition(partitions.get(key))
                        .build(), groupTasks));
            }
        });
        return groups;
    }

    private void shutdown(ExecutorService executor) {
        executor.shutdown();
        try {
            executor.awaitTermination(shutdownTimeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupt while waiting ends the wait early; the flag is set again for the
            // caller.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Reads the records of a group and writes them again with the table's writer.
     */
    private class Rewriter extends SizeBasedDataRewriter {
        Rewriter(Table table) {
            super(table);
        }

        @Override
        public Set<DataFile> rewrite(List<FileScanTask> group) {
            // writeMaxFileSize comes from the parent rewriter's size options; the fanout writer
            // keeps one open file per partition, so records of several partitions in a group can
            // interleave.
            final FanoutDataWriter<GenericRecord> writer = IcebergWriterFactory.createFanoutWriter(table, writeMaxFileSize());
            boolean completed = false;
            try {
                for (FileScanTask task : group) {
                    final PartitionSpec spec = table.specs().get(task.file().specId());
                    // Each file is read with the current table schema, and its records keep the
                    // spec and partition of the file they came from.
                    try (CloseableIterable<GenericRecord> records = IcebergReaderFactory.openIcebergFile(table, table.schema(), task)) {
                        for (GenericRecord record : records) {
                            writer.write(record, spec, task.file().partition());
                        }
                    }
                }
                writer.close();
                completed = true;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                // On any exception the files written so far are deleted, then the exception
                // propagates.
                if (!completed) {
                    abort(writer);
                }
            }
            return new HashSet<>(writer.result().dataFiles());
        }

        private void abort(FanoutDataWriter<GenericRecord> writer) {
            try {
                writer.close();
                // Cleanup failures are only logged so the original exception is the one the caller
                // sees.
                writer.result().dataFiles().forEach(file -> table.io().deleteFile(file.path().toString()));
            } catch (IOException | RuntimeException e) {
                LOG.warn("Could not clean up the files of an unfinished group of table <{}>", table.name(), e);
            }
        }
    }
}
