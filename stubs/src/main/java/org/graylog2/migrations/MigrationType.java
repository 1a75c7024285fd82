// Stand-in for the host server's migration base class: the server that loads the plug-ins is not part of this project.
package org.graylog2.migrations;

/** Where a migration runs: once in the cluster (on the leader), or on every node. */
public enum MigrationType {
    STANDARD,
    ENFORCED_ON_ALL_NODES
}
