// Stand-in for the host server's search server version: the server that loads the plug-ins is not part of this project.
package org.graylog2.storage;

import com.github.zafarkhaja.semver.Version;

/** Distribution and version of a search server, e.g. OpenSearch 2.19.0. */
public record SearchVersion(Distribution distribution, Version version) {
    public enum Distribution {
        ELASTICSEARCH, OPENSEARCH, DATANODE
    }

    public static SearchVersion create(Distribution distribution, Version version) {
        return new SearchVersion(distribution, version);
    }

    public static SearchVersion elasticsearch(int major, int minor, int patch) {
        return create(Distribution.ELASTICSEARCH, Version.forIntegers(major, minor, patch));
    }

    public static SearchVersion opensearch(int major, int minor, int patch) {
        return create(Distribution.OPENSEARCH, Version.forIntegers(major, minor, patch));
    }

    /** Reads "OpenSearch:2.19.0" as the host's setting holds it. */
    public static SearchVersion decode(String text) {
        final int colon = text.indexOf(':');
        return create(Distribution.valueOf(text.substring(0, colon).trim().toUpperCase(java.util.Locale.ROOT)),
                Version.parse(text.substring(colon + 1).trim()));
    }

    public boolean isElasticsearch() {
        return distribution == Distribution.ELASTICSEARCH;
    }

    public boolean isOpenSearch() {
        return distribution == Distribution.OPENSEARCH || distribution == Distribution.DATANODE;
    }

    @Override
    public String toString() {
        return distribution + ":" + version;
    }
}
