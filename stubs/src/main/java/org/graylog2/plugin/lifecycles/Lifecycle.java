// Stand-in for the host server's server lifecycle: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.lifecycles;

/** States of the server; HALTING is posted on the event bus when it shuts down. */
public enum Lifecycle {
    UNINITIALIZED, STARTING, RUNNING, PAUSED, HALTING, FAILED;

    /** Only a running node takes traffic; a paused one asks to be spared. */
    public LoadBalancerStatus getLoadbalancerStatus() {
        return switch (this) {
            case RUNNING -> LoadBalancerStatus.ALIVE;
            case PAUSED -> LoadBalancerStatus.THROTTLED;
            default -> LoadBalancerStatus.DEAD;
        };
    }
}
