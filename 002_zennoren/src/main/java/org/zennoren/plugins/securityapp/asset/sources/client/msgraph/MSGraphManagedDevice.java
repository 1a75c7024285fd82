/*
 * Maps one managed device as Graph returns it, both as a list entry and as the single-device
 * reply, which is why it also carries error and nextLink for MSResponse. The nested HardwareInfo
 * holds network details, and hostnames, ipAddresses and macAddresses flatten it into lists. Each
 * of these returns an empty list when hardware info or its fields are absent.
 */
package org.zennoren.plugins.securityapp.asset.sources.client.msgraph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.zennoren.plugins.securityapp.asset.sources.client.MSApiError;
import org.zennoren.plugins.securityapp.asset.sources.client.MSResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
public record MSGraphManagedDevice(
        @JsonProperty(FIELD_ID) String id,
        @JsonProperty(FIELD_AZURE_DEVICE_ID) String deviceId,
        @JsonProperty(FIELD_DEVICE_NAME) String deviceName,
        @JsonProperty(FIELD_HARDWARE_INFO) MSGraphManagedDevice.HardwareInfo hardwareInfo,
        @JsonProperty("error") MSApiError error,
        @JsonProperty("@odata.nextLink") String nextLink) implements MSResponse {

    private static final String FIELD_ID = "id";
    private static final String FIELD_AZURE_DEVICE_ID = "azureADDeviceId";
    private static final String FIELD_DEVICE_NAME = "deviceName";
    private static final String FIELD_HARDWARE_INFO = "hardwareInformation";

    /**
     * A property added to the record must also be added here, or the per-device fetch leaves it
     * null.
     */
    static final String DEVICE_SPECIFIC_FIELD_SELECTION = "$select=id,azureADDeviceId,deviceName,hardwareInformation";

    /**
     * Taken from the fully qualified domain name field, so the list has at most one entry.
     */
    public List<String> hostnames() {
        if (hardwareInfo() != null && hardwareInfo().hostname() != null) {
            return List.of(hardwareInfo().hostname());
        }
        return List.of();
    }

    public List<String> ipAddresses() {
        final List<String> ipAddresses = new ArrayList<>();
        if (hardwareInfo() != null) {
            if (hardwareInfo().ip() != null) {
                ipAddresses.add(hardwareInfo().ip());
            }
            if (hardwareInfo().ips() != null) {
                ipAddresses.addAll(hardwareInfo().ips());
            }
        }
        return ipAddresses.stream().filter(Objects::nonNull).toList();
    }

    /**
     * Wi-Fi comes before Ethernet, giving an unmodifiable list of zero to two entries.
     */
    public List<String> macAddresses() {
        final List<String> macAddresses = new ArrayList<>();
        if (hardwareInfo() != null) {
            if (hardwareInfo().wifiMac() != null) {
                macAddresses.add(hardwareInfo().wifiMac());
            }
            if (hardwareInfo().ethMac() != null) {
                macAddresses.add(hardwareInfo().ethMac());
            }
        }
        return macAddresses.stream().filter(Objects::nonNull).toList();
    }

    /**
     * Network details nested under hardwareInformation; any property missing from the reply stays
     * null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record HardwareInfo(
            @JsonProperty(FIELD_WIFI_MAC) String wifiMac,
            @JsonProperty(FIELD_ETH_MAC) String ethMac,
            @JsonProperty(FIELD_DFQDN) String hostname,
            @JsonProperty(FIELD_IP) String ip,
            @JsonProperty(FIELD_IPS) List<String> ips
    ) {
        private static final String FIELD_WIFI_MAC = "wifiMac";
        private static final String FIELD_ETH_MAC = "ethernetMacAddress";
        private static final String FIELD_DFQDN = "deviceFullQualifiedDomainName";
        private static final String FIELD_IP = "ipAddressV4";
        private static final String FIELD_IPS = "wiredIPv4Addresses";
    }
}
