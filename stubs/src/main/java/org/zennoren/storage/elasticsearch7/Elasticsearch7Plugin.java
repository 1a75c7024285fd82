// Stand-in for the host server's Elasticsearch 7 storage module: the server that loads the plug-ins is not part of this project.
package org.zennoren.storage.elasticsearch7;

import org.graylog2.storage.SearchVersion;

/** The search server version that the host's Elasticsearch 7 storage serves. */
public class Elasticsearch7Plugin {
    public static final SearchVersion SUPPORTED_ES_VERSION = SearchVersion.elasticsearch(7, 0, 0);
}
