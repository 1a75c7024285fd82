// Stand-in for the host server's socket address wrapper: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin;

import java.net.InetSocketAddress;

/** A remote address whose host name is looked up only when asked for. */
public class ResolvableInetSocketAddress {
    private final InetSocketAddress address;

    private ResolvableInetSocketAddress(InetSocketAddress address) {
        this.address = address;
    }

    public static ResolvableInetSocketAddress wrap(InetSocketAddress address) {
        return address == null ? null : new ResolvableInetSocketAddress(address);
    }

    public InetSocketAddress getInetSocketAddress() {
        return address;
    }
}
