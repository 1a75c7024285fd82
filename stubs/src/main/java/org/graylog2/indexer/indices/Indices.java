// Stand-in for the host server's index API: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.indices;

import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indices.stats.IndexStatistics;
import org.graylog2.rest.models.system.indexer.responses.ShardRouting;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The indices of the search server. The host keeps them in memory: which exist, when they were
 * created, their shard counts, whether they are closed or read-only, and how many documents and
 * bytes were written into them.
 */
@Singleton
public class Indices {
    private static final class State {
        final DateTime created = DateTime.now(DateTimeZone.UTC);
        final int shards;
        final int replicas;
        volatile boolean closed;
        volatile boolean readOnly;
        volatile boolean reopened;
        volatile DateTime closingDate;
        volatile long documents;
        volatile long bytes;

        State(int shards, int replicas) {
            this.shards = shards;
            this.replicas = replicas;
        }
    }

    /**
     * Indices exist only in this map, unlike the server, which asks the search server, so they are
     * gone after a restart.
     */
    private final Map<String, State> indices = new ConcurrentHashMap<>();

    public boolean exists(String index) {
        return indices.containsKey(index);
    }

    /** False when the index exists already. */
    public boolean create(String index, IndexSet indexSet) {
        return indices.putIfAbsent(index, new State(indexSet.getConfig().shards(), indexSet.getConfig().replicas())) == null;
    }

    /**
     * Returns at once for a known index and throws for an unknown one, while the server waits
     * until the index's shards have recovered.
     */
    public void waitForRecovery(String index) {
        state(index);
    }

    public void markIndexReopened(String index) {
        state(index).closed = false;
        state(index).reopened = true;
    }

    public boolean isReopened(String index) {
        return Optional.ofNullable(indices.get(index)).map(state -> state.reopened).orElse(false);
    }

    /** When the index stopped taking writes; empty while it is the write index. */
    public Optional<DateTime> indexClosingDate(String index) {
        return Optional.ofNullable(indices.get(index)).map(state -> state.closingDate);
    }

    public void setReadOnly(String index) {
        state(index).readOnly = true;
        state(index).closingDate = DateTime.now(DateTimeZone.UTC);
    }

    public void close(String index) {
        state(index).closed = true;
    }

    public void delete(String index) {
        indices.remove(index);
    }

    public Set<String> getIndexNames() {
        return Set.copyOf(indices.keySet());
    }

    public Optional<DateTime> indexCreationDate(String index) {
        return Optional.ofNullable(indices.get(index)).map(state -> state.created);
    }

    /**
     * Every shard is reported as a started primary and no replica shards are listed, whatever the
     * replica count.
     */
    public Optional<IndexStatistics> getIndexStats(String index) {
        return Optional.ofNullable(indices.get(index)).map(state -> {
            final List<ShardRouting> routing = new ArrayList<>();
            for (int shard = 0; shard < state.shards; shard++) {
                routing.add(new ShardRouting(shard, true, "STARTED"));
            }
            return new IndexStatistics(index, new IndexStatistics.ShardStats(state.bytes), routing);
        });
    }

    public List<ShardsInfo> getShardsInfo(String index) {
        final State state = indices.get(index);
        final List<ShardsInfo> shards = new ArrayList<>();
        if (state != null) {
            for (int shard = 0; shard < state.shards; shard++) {
                shards.add(new ShardsInfo(index, shard, true, state.closed ? "CLOSED" : "STARTED"));
            }
        }
        return shards;
    }

    /**
     * Always an empty map for a known index, while the server returns the index's field mapping.
     */
    public Map<String, Object> indexMapping(String index) {
        state(index);
        return Map.of();
    }

    public Map<String, Object> indexSettings(String index) {
        final State state = state(index);
        return Map.of("number_of_shards", state.shards, "number_of_replicas", state.replicas);
    }

    /** Throws IllegalStateException for an unknown, closed or read-only index. */
    public void addDocuments(String index, long documents, long bytes) {
        final State state = state(index);
        if (state.closed || state.readOnly) {
            throw new IllegalStateException("Index <" + index + "> does not accept writes");
        }
        state.documents += documents;
        state.bytes += bytes;
    }

    public long documentCount(String index) {
        return state(index).documents;
    }

    private State state(String index) {
        final State state = indices.get(index);
        if (state == null) {
            throw new IllegalStateException("Index <" + index + "> does not exist");
        }
        return state;
    }
}
