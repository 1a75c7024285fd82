// Stand-in for the host server's migration base class: the server that loads the plug-ins is not part of this project.
package org.graylog2.migrations;

import java.time.ZonedDateTime;

/** A one-time upgrade step; the host runs all registered migrations in the order of createdAt(). */
public abstract class Migration implements Comparable<Migration> {
    public abstract ZonedDateTime createdAt();

    public abstract void upgrade();

    /** The host runs STANDARD migrations on one node only. */
    public MigrationType migrationType() {
        return MigrationType.STANDARD;
    }

    @Override
    public int compareTo(Migration other) {
        return createdAt().compareTo(other.createdAt());
    }
}
