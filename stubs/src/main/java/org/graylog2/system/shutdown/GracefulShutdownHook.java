// Stand-in for the host server's shutdown hooks: the server that loads the plug-ins is not part of this project.
package org.graylog2.system.shutdown;

/** Runs when the host shuts down. */
public interface GracefulShutdownHook {
    void doGracefulShutdown() throws Exception;
}
