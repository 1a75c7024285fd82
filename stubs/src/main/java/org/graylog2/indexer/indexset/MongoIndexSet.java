// Stand-in for the host server's index sets: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.indexset;

/** An index set built from its stored config. Warm-tier indices carry "_warm_" in their name. */
public class MongoIndexSet implements IndexSet {
    private static final String WARM_INDEX_INFIX = "_warm_";

    private final IndexSetConfig config;

    public MongoIndexSet(IndexSetConfig config) {
        this.config = config;
    }

    public static boolean indexHasWarmInfix(String indexName) {
        return indexName.contains(WARM_INDEX_INFIX);
    }

    /** The name the index had on the hot tier, e.g. "test_warm_3" becomes "test_3". */
    public static String hotIndexName(String indexName) {
        return indexName.replace(WARM_INDEX_INFIX, "_");
    }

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

    public static class Factory {
        public MongoIndexSet create(IndexSetConfig config) {
            return new MongoIndexSet(config);
        }
    }
}
