// Stand-in for the host server's cluster event bus: the server that loads the plug-ins is not part of this project.
package org.graylog2.events;

import com.google.common.eventbus.EventBus;

/** Delivers events to the subscribers of all nodes; with one node, to this node's subscribers. */
public class ClusterEventBus extends EventBus {
    public ClusterEventBus() {
        super("cluster-eventbus");
    }

    public void registerClusterEventSubscriber(Object subscriber) {
        register(subscriber);
    }
}
