package org.zennoren.plugins.archive.job;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.util.Comparator;
import java.util.List;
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
    public ArchiveParallelizationAdvisor(ArchiveConfigProvider archiveConfigProvider, Indices indices, ClusterAdapter clusterAdapter, @Named("archive_create_threads") int archiveCreateThreads) {
        this.archiveConfigProvider = archiveConfigProvider;
        this.indices = indices;
        this.clusterAdapter = clusterAdapter;
        this.archiveCreateThreads = archiveCreateThreads;
    }

    /**
     * There is more to this than immediately meets the eye. The most effective way to parallelize the creation of archives
     * is to have each thread operate on a different shard. This advisor is meant to determine the parallelism
     * factor. The factor will be the lesser of the available cpu cores (divided by 2, rounded up) and the number of
     * started primary shards.
     *
     * @param indexToWorkOn the index name or alias name to archive logs from.
     * @return 1 - if the system is configured to not parallelize archive creation. The configured number of threads, if explicitly configured.
     *         Otherwise, the number of started primary shards, capped by an estimation of the available cores on the cluster.
     */
    public int getParallelismFactor(String indexToWorkOn) {
        if (!archiveConfigProvider.get().parallelizeArchiveCreation()) {
            return 1;
        }
        // An explicit thread count is returned uncapped by cores or shards, but only after the
        // disable switch has been checked.
        if (archiveCreateThreads > 0) {
            return archiveCreateThreads;
        }

        final Map<String, NodeInfo> stringNodeInfoMap = clusterAdapter.nodesInfo();
        final int availableCores = getAvailableCores(stringNodeInfoMap);
        // Halves the smallest node's processor count, rounding up, so a 3-core minimum gives 2
        // threads and a 1-core minimum still gives 1.
        final int coresForArchiving = (int) Math.ceil(availableCores / 2.0);

        final List<ShardsInfo> byName = indices.getShardsInfo(indexToWorkOn);
        // Only started primaries count, since each thread is meant to work on its own shard. The
        // count throws ArithmeticException if it exceeds the int range.
        int shardSize = Math.toIntExact(byName.stream().filter(ShardsInfo::isStartedPrimaryShard).count());

        // Example: 4 cores for archiving with 6 started primaries gives 4, with 3 gives 3, and
        // with none gives 1.
        if (shardSize != 0 && shardSize > coresForArchiving) {
            return coresForArchiving;
        } else if (shardSize == 0) {
            return 1;
        } else {
            return shardSize;
        }
    }

    // Uses the smallest processor allocation of all nodes, falling back to 2 when no node info is available.
    private int getAvailableCores(Map<String, NodeInfo> stringNodeInfoMap) {
        int minAllocatedProcessors = stringNodeInfoMap.values().stream()
                .map(nodeInfo -> nodeInfo.allocatedProcessors())
                .min(Comparator.naturalOrder()).orElse(2);
        return minAllocatedProcessors;
    }
}
