package org.zennoren.plugins.archive.indexer;

import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indexset.IndexSetConfig;

/**
 * The index set of restored archives, pinned to the one index an archive is restored into: writes
 * go straight into that index instead of through the set's write alias.
 */
public class ArchiveIndexSetWrapper implements IndexSet {
    private final IndexSet indexSet;
    private final String indexName;

    public ArchiveIndexSetWrapper(IndexSet indexSet, String indexName) {
        this.indexSet = indexSet;
        this.indexName = indexName;
    }

    @Override
    public IndexSetConfig getConfig() {
        return indexSet.getConfig();
    }

    @Override
    public String getIndexPrefix() {
        return indexSet.getIndexPrefix();
    }

    @Override
    public String getWriteIndexAlias() {
        return indexName;
    }
}
