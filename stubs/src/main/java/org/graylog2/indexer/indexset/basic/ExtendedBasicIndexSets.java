// Stand-in for the host server's index sets: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.indexset.basic;

/** Marks a plug-in service that manages an index set of its own, outside the stream index sets. */
public interface ExtendedBasicIndexSets {
}
