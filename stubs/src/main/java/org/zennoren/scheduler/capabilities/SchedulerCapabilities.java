// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler.capabilities;

import java.util.Set;

/** What a node can run: the constraints jobs of a kind carry, and the capabilities this node offers. */
public interface SchedulerCapabilities {
    Set<String> getJobConstraints();

    Set<String> getNodeCapabilities();
}
