// Stand-in for the host server's leader election: the server that loads the plug-ins is not part of this project.
package org.graylog2.cluster.leader;

/** Posted on the event bus when this node gains or loses leadership. */
public record LeaderChangedEvent() {
}
