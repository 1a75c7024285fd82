// Stand-in for the host server's index set REST API: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.resources.system.indexer;

import org.graylog2.indexer.indexset.IndexSetConfig;

import java.util.function.Predicate;

/** Decides which index sets the index set API lists; the host lists those that every registered filter keeps. */
public interface OpenIndexSetFilterFactory {
    Predicate<IndexSetConfig> create();
}
