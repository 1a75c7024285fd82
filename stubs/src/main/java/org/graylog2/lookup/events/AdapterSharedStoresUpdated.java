// Stand-in for the host server's lookup event: the server that loads the plug-ins is not part of this project.
package org.graylog2.lookup.events;

/** Posted on the event bus when the data an adapter shares between nodes was updated, so that the other nodes purge their caches. */
public record AdapterSharedStoresUpdated(String id) {
    public static AdapterSharedStoresUpdated create(String id) {
        return new AdapterSharedStoresUpdated(id);
    }
}
