package org.zennoren.plugins.archive.metadata.id;

import org.graylog2.indexer.indices.Indices;

/**
 * The same id for an index every time: the index name and the index's creation time, so an index
 * that is archived again (or looked up in the catalog) maps to its earlier archive, while an index
 * of the same name created later gets a new one. Without a known creation time the index name alone
 * is the id.
 */
public class UniqueArchiveIdGenerator implements ArchiveIdGenerator {
    private final Indices indices;

    public UniqueArchiveIdGenerator(Indices indices) {
        this.indices = indices;
    }

    @Override
    public String generate(String indexName) {
        return indices.indexCreationDate(indexName)
                .map(created -> indexName + "_" + created.getMillis())
                .orElse(indexName);
    }
}
