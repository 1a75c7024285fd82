// Stand-in for the host server's search server settings: the server that loads the plug-ins is not part of this project.
package org.graylog2.configuration;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.converters.SizeConverter;
import com.github.joschi.jadconfig.converters.StringListConverter;
import com.github.joschi.jadconfig.converters.StringSetConverter;
import com.github.joschi.jadconfig.util.Size;

import java.net.URI;
import java.util.List;
import java.util.Set;

import jakarta.annotation.Nullable;

/** Index defaults, disabled retention strategies and the addresses of the search server. */
public class ElasticsearchConfiguration {
    @Parameter(value = "elasticsearch_hosts", converter = StringListConverter.class)
    private List<String> hosts = List.of("http://127.0.0.1:9200");

    @Parameter(value = "elasticsearch_shards")
    private int shards = 1;

    @Parameter(value = "elasticsearch_replicas")
    private int replicas = 0;

    @Parameter(value = "elasticsearch_analyzer")
    private String analyzer = "standard";

    @Parameter(value = "disabled_retention_strategies", converter = StringSetConverter.class)
    private Set<String> disabledRetentionStrategies = Set.of();

    @Parameter(value = "time_size_optimizing_rotation_max_shard_size", converter = SizeConverter.class)
    private Size timeSizeOptimizingRotationMaxShardSize;

    /** The search servers' base addresses, e.g. http://user:password@127.0.0.1:9200. */
    public List<URI> getHosts() {
        return hosts.stream().map(URI::create).toList();
    }

    public int getShards() {
        return shards;
    }

    public int getReplicas() {
        return replicas;
    }

    public String getAnalyzer() {
        return analyzer;
    }

    public Set<String> getDisabledRetentionStrategies() {
        return disabledRetentionStrategies;
    }

    @Nullable
    public Size getTimeSizeOptimizingRotationMaxShardSize() {
        return timeSizeOptimizingRotationMaxShardSize;
    }
}
