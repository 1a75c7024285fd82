// Stand-in for the host server's IP address helpers: the server that loads the plug-ins is not part of this project.
package org.graylog2.utilities;

import com.google.common.net.InetAddresses;

import java.net.UnknownHostException;
import java.util.Optional;

public final class ReservedIpChecker {
    private ReservedIpChecker() {
    }

    /** The subnet of a string in CIDR notation (address/prefix length); empty for anything else. */
    public static Optional<IpSubnet> stringToSubnet(String cidr) {
        if (cidr == null) {
            return Optional.empty();
        }
        final int slash = cidr.indexOf('/');
        if (slash < 0 || !InetAddresses.isInetAddress(cidr.substring(0, slash))) {
            return Optional.empty();
        }
        try {
            final int prefix = Integer.parseInt(cidr.substring(slash + 1));
            final int bits = InetAddresses.forString(cidr.substring(0, slash)).getAddress().length * 8;
            if (prefix < 0 || prefix > bits) {
                return Optional.empty();
            }
            return Optional.of(new IpSubnet(cidr));
        } catch (NumberFormatException | UnknownHostException e) {
            return Optional.empty();
        }
    }
}
