package org.zennoren.plugins.security.teams.sync;

/**
 * A group of a directory or identity provider that a synced team stands for.
 */
public interface RemoteGroup {
    String id();

    String name();

    String description();
}
