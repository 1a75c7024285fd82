/*
 * Decides how many threads to use when creating an archive for one index. A config switch can turn
 * parallelism off; otherwise an injected thread count wins when it is positive. Failing both, the
 * count is capped at half the smallest processor count found among the cluster nodes, and it never
 * exceeds the number of started primary shards.
 */
package org.zennoren.plugins.archive.job;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.util.Comparator;
import java.util.Map;

import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.graylog2.indexer.cluster.ClusterAdapter;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.indices.ShardsInfo;
import org.graylog2.system.stats.elasticsearch.NodeInfo;

@Singleton
public class ArchiveParallelizationAdvisor {

    private final ArchiveConfigProvider archiveConfigProvider;
    private final Indices indices;
    private final ClusterAdapter clusterAdapter;
    private final int archiveCreateThreads;

    @Inject
    public ArchiveParallelizationAdvisor(final ArchiveConfigProvider archiveConfigProvider,
                                         final Indices indices,
                                         final ClusterAdapter clusterAdapter,
                                         @Named("archive_create_threads") final int archiveCreateThreads) {
        this.archiveConfigProvider = archiveConfigProvider;
        this.indices = indices;
        this.clusterAdapter = clusterAdapter;
        this.archiveCreateThreads = archiveCreateThreads;
    }

    /**
     * The result is always at least 1, except when a non-positive-skipping configured
     * archiveCreateThreads value is returned as is.
     */
    public int getParallelismFactor(final String indexName) {
        if (!archiveConfigProvider.get().parallelizeArchiveCreation()) {
            return 1;
        }

        if (archiveCreateThreads > 0) {
            return archiveCreateThreads;
        }

        // if the user decides to go for maximum parallelization, stick to half of the available processors
        final Map<String, NodeInfo> nodeInfoMap = clusterAdapter.nodesInfo();
        final int availableCores = getAvailableCores(nodeInfoMap);
        // Rounds up, so with 7 processors on the weakest node, ceil(3.5) gives 4 cores; with 1
        // processor it still gives 1.
        final int coresForArchiving = (int) Math.ceil((double) availableCores / 2);

        // toIntExact throws ArithmeticException if the shard count exceeds int range.
        final int shardSize = Math.toIntExact(
                indices.getShardsInfo(indexName).stream()
                        .filter(ShardsInfo::isStartedPrimaryShard)
                        .count()
        );
        // With 4 cores, 3 started primaries give 3 threads, 10 give 4, and an index with no
        // started primary gives 1.
        if (shardSize == 0 || shardSize <= coresForArchiving) {
            // one thread per started primary shard, at least one
            return shardSize == 0 ? 1 : shardSize;
        }
        // allowed amount of cores
        return coresForArchiving;
    }

    private int getAvailableCores(final Map<String, NodeInfo> nodeInfoMap) {
        // use the minimum of allocated processors if several nodes
        // are present, fallback go definite value of 2
        return nodeInfoMap.values().stream()
                .map(NodeInfo::os)
                .map(n -> n.get("allocated_processors").asInt())
                .min(Comparator.naturalOrder())
                .orElse(2);
    }
}
