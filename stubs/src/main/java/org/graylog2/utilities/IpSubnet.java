// Stand-in for the host server's IP subnet: the server that loads the plug-ins is not part of this project.
package org.graylog2.utilities;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

/** A subnet in CIDR notation, e.g. 10.0.0.0/8. */
public class IpSubnet {
    private final BigInteger network;
    private final BigInteger mask;
    private final int length;

    public IpSubnet(String cidr) throws UnknownHostException {
        final String[] parts = cidr.split("/");
        final byte[] address = InetAddress.getByName(parts[0]).getAddress();
        this.length = address.length;
        final int bits = address.length * 8;
        final int prefix = parts.length > 1 ? Integer.parseInt(parts[1]) : bits;
        this.mask = BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE).xor(BigInteger.ONE.shiftLeft(bits - prefix).subtract(BigInteger.ONE));
        this.network = new BigInteger(1, address).and(mask);
    }

    public boolean contains(InetAddress address) {
        final byte[] bytes = address.getAddress();
        return bytes.length == length && new BigInteger(1, bytes).and(mask).equals(network);
    }
}
