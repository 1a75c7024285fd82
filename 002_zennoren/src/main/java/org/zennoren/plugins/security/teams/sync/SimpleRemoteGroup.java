package org.zennoren.plugins.security.teams.sync;

/**
 * A group known only by its name, as a sign-in service names it: the name is also its id.
 */
public record SimpleRemoteGroup(String name) implements RemoteGroup {
    @Override
    public String id() {
        return name;
    }

    @Override
    public String description() {
        return "";
    }
}
