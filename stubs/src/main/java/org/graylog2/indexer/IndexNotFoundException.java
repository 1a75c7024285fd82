// Stand-in for the host server's missing-index error: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer;

/** The search server has no index of that name. */
public class IndexNotFoundException extends ElasticsearchException {
    public IndexNotFoundException(String message) {
        super(message);
    }
}
