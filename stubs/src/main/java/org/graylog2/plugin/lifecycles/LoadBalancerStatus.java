// Stand-in for the host server's load balancer status: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.lifecycles;

/** What the node tells a load balancer in front of it. */
public enum LoadBalancerStatus {
    DEAD, ALIVE, THROTTLED
}
