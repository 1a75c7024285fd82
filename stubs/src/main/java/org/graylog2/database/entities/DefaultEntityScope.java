// Stand-in for the host server's default entity scope: the server that loads the plug-ins is not part of this project.
package org.graylog2.database.entities;

/** The scope of entities that users made: they may be edited and deleted. */
public final class DefaultEntityScope extends EntityScope {
    public static final String NAME = "DEFAULT";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isMutable() {
        return true;
    }

    @Override
    public boolean isDeletable() {
        return true;
    }
}
