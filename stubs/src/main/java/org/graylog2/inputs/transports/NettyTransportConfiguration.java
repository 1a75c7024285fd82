// Stand-in for the host server's Netty transport settings: the server that loads the plug-ins is not part of this project.
package org.graylog2.inputs.transports;

/** How many worker threads a Netty-based input uses. */
public class NettyTransportConfiguration {
    public int getNumThreads() {
        return Math.max(2, Runtime.getRuntime().availableProcessors());
    }
}
