// Stand-in for the host server's search client for indices: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.indices;

import java.util.Map;

/** The index calls that the host makes to the search server. */
public interface IndicesAdapter {
    /** Adds the mapping to every index that the pattern matches. */
    void updateIndexMapping(String indexName, String mappingType, Map<String, Object> mapping);
}
