// Stand-in for the host server's index retention: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.retention.executors;

/** Retention by index age; used by index sets with time-based rotation, which the host does not run. */
public class TimeBasedRetentionExecutor {
}
