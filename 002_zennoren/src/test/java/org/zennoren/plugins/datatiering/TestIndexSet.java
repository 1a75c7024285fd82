/*
 * Implements IndexSet over the host's Indices by name pattern. Managed indices are those named
 * prefix, underscore, then digits. The alias map gives the write alias to the first of them in
 * indexComparator order, which the data tiering tests treat as the write index.
 */
package org.zennoren.plugins.datatiering;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indices.Indices;

/** An index set over the host's indices with the given prefix; the newest index is the write index. */
record TestIndexSet(IndexSetConfig config, Indices indices) implements IndexSet {
    @Override
    public IndexSetConfig getConfig() {
        return config;
    }

    @Override
    public String getIndexPrefix() {
        return config.indexPrefix();
    }

    @Override
    public String getWriteIndexAlias() {
        return config.indexPrefix() + "_deflector";
    }

    @Override
    public String[] getManagedIndices() {
        // The prefix goes into the regex as written. With prefix test, test_5 matches but
        // test_warm_5 does not, so warm indices are never managed.
        return indices.getIndexNames().stream().filter(i -> i.matches(getIndexPrefix() + "_\\d+")).toArray(String[]::new);
    }

    @Override
    public Map<String, Set<String>> getAllIndexAliases() {
        // With no managed indices, newest is the empty string and the map is empty. For tier_0 to
        // tier_3, RolloverServiceTest takes tier_3 as the write index, so only tier_3 maps to
        // tier_deflector.
        final String newest = Arrays.stream(getManagedIndices()).sorted(indexComparator()).findFirst().orElse("");
        return Arrays.stream(getManagedIndices()).collect(Collectors.toMap(Function.identity(),
                i -> i.equals(newest) ? Set.of(getWriteIndexAlias()) : Set.of()));
    }
}
