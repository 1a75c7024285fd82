// Stand-in for the host server's index sets: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.indexset;

/** A set of indices sharing a prefix and settings, written through one write alias. */
public interface IndexSet {
    IndexSetConfig getConfig();

    String getIndexPrefix();

    String getWriteIndexAlias();
}
