package org.zennoren.plugins.securityapp.asset.sources.client.crowdstrike;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * CrowdStrike device details from the /devices/entities/devices/v2 endpoint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CrowdStrikeDevice(
        @JsonProperty(FIELD_DEVICE_ID) String deviceId,
        @JsonProperty(FIELD_HOSTNAME) String hostname,

        // IP addresses
        @JsonProperty(FIELD_LOCAL_IP) String localIp,
        @JsonProperty(FIELD_EXTERNAL_IP) String externalIp,

        // MAC address
        @JsonProperty(FIELD_MAC_ADDRESS) String macAddress,

        // Domain
        @JsonProperty(FIELD_MACHINE_DOMAIN) String machineDomain,

        // OS Details
        @JsonProperty(FIELD_PLATFORM_NAME) String platformName,
        @JsonProperty(FIELD_OS_VERSION) String osVersion,

        // Tags and groups
        @JsonProperty(FIELD_TAGS) List<String> tags,
        @JsonProperty(FIELD_OU) List<String> ou,

        // Status
        @JsonProperty(FIELD_LAST_SEEN) String lastSeen,

        // Response metadata (common CrowdStrike response fields)
        @JsonProperty(FIELD_ERRORS) List<CrowdStrikeError> errors,
        @JsonProperty(FIELD_META) CrowdStrikePagination meta
) implements CrowdStrikeResponse {
    // JSON field names
    private static final String FIELD_DEVICE_ID = "device_id";
    /**
     * The record header annotations use these constants, so changing a value changes which JSON
     * key fills that component.
     */
    private static final String FIELD_HOSTNAME = "hostname";
    private static final String FIELD_LOCAL_IP = "local_ip";
    private static final String FIELD_EXTERNAL_IP = "external_ip";
    private static final String FIELD_MAC_ADDRESS = "mac_address";
    private static final String FIELD_MACHINE_DOMAIN = "machine_domain";
    private static final String FIELD_PLATFORM_NAME = "platform_name";
    private static final String FIELD_OS_VERSION = "os_version";
    private static final String FIELD_TAGS = "tags";
    private static final String FIELD_OU = "ou";
    private static final String FIELD_LAST_SEEN = "last_seen";

    /**
     * Get all IP addresses associated with this device.
     *
     * @return List of IP addresses (local_ip, external_ip if present and non-blank)
     */
    public List<String> ipAddresses() {
        // Order is local_ip, then external_ip. Null or blank values are skipped, so the list may
        // be empty. Each call returns a new mutable list.
        final List<String> ips = new ArrayList<>();

        if (localIp != null && !localIp.isBlank()) {
            ips.add(localIp);
        }

        if (externalIp != null && !externalIp.isBlank()) {
            ips.add(externalIp);
        }

        return ips;
    }

    /**
     * Get all MAC addresses associated with this device.
     *
     * @return List of MAC addresses (mac_address if present and non-blank)
     */
    public List<String> macAddresses() {
        // Holds at most one entry. The returned list is immutable, and empty when the MAC address
        // is null or blank.
        if (macAddress != null && !macAddress.isBlank()) {
            return List.of(macAddress);
        }
        return List.of();
    }
}
