// Stand-in for the host server's index retention: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.indexer.retention;

import org.graylog2.indexer.indexset.IndexSet;

/** Removes or archives an index set's oldest indices once there are too many. */
public interface RetentionStrategy {
    void retain(IndexSet indexSet);

    Class<? extends RetentionStrategyConfig> configurationClass();

    RetentionStrategyConfig defaultConfiguration();
}
