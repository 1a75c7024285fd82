package org.zennoren.plugins.securityapp.asset.sources.client.msdefender;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/**
 * A machine as Microsoft Defender for Endpoint lists it: its Defender id, the Entra ID device id
 * (when joined), DNS name and network addresses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record MSDefenderMachine(@JsonProperty("id") String id,
                                @JsonProperty("aadDeviceId") String deviceId,
                                @JsonProperty("computerDnsName") String hostName,
                                @JsonProperty("osPlatform") String osPlatform,
                                @JsonProperty("lastIpAddress") String lastIpAddress,
                                @JsonProperty("ipAddresses") List<NetworkAddress> networkAddresses) {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record NetworkAddress(@JsonProperty("ipAddress") String ipAddress,
                                 @JsonProperty("macAddress") String macAddress) {
    }

    /**
     * The DNS name and, for a fully qualified one, its first label.
     */
    public List<String> hostnames() {
        if (hostName == null || hostName.isBlank()) {
            return List.of();
        }
        final int dot = hostName.indexOf('.');
        return dot > 0 ? List.of(hostName, hostName.substring(0, dot)) : List.of(hostName);
    }

    /**
     * The last address first, then those of the network adapters, each once.
     */
    public List<String> ipAddresses() {
        final LinkedHashSet<String> addresses = new LinkedHashSet<>();
        if (lastIpAddress != null) {
            addresses.add(lastIpAddress);
        }
        if (networkAddresses != null) {
            networkAddresses.stream().map(NetworkAddress::ipAddress).filter(Objects::nonNull).forEach(addresses::add);
        }
        return List.copyOf(addresses);
    }

    public List<String> macAddresses() {
        if (networkAddresses == null) {
            return List.of();
        }
        return networkAddresses.stream().map(NetworkAddress::macAddress).filter(Objects::nonNull).filter(mac -> !mac.isBlank()).distinct().toList();
    }
}
