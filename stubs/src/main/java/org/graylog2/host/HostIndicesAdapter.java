// Stand-in for the host server's search server adapter for indices: the server that loads the plug-ins is not part of this project.
package org.graylog2.host;

import jakarta.inject.Singleton;
import org.graylog2.indexer.indices.IndicesAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the field mappings that plug-ins add to indices in memory, as the host's in-memory indices do. */
@Singleton
public class HostIndicesAdapter implements IndicesAdapter {
    private final Map<String, Map<String, Object>> mappings = new ConcurrentHashMap<>();

    @Override
    public void updateIndexMapping(String indexName, String mappingType, Map<String, Object> mapping) {
        mappings.merge(indexName, new HashMap<>(mapping), (existing, added) -> {
            final Map<String, Object> merged = new HashMap<>(existing);
            merged.putAll(added);
            return merged;
        });
    }
}
