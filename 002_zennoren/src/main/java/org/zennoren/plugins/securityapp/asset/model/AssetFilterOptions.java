/*
 * Record holding, for one id, sets of identifying values for an asset, such as host, network,
 * account and personal name values, mapped under snake_case JSON names. Unknown JSON properties
 * are ignored, so documents with extra fields still deserialize. The explicit accessors repeat
 * each component's JSON name, so reading and writing use the same keys.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.graylog2.database.MongoEntity;

@JsonIgnoreProperties(ignoreUnknown = true)
public record AssetFilterOptions(
        @JsonProperty("id")
        String id,
        @JsonProperty("hostnames")
        Set<String> hostnames,
        @JsonProperty("ip_addresses")
        Set<String> ipAddresses,
        @JsonProperty("mac_addresses")
        Set<String> macAddresses,
        @JsonProperty("usernames")
        Set<String> usernames,
        @JsonProperty("user_ids")
        Set<String> userIds,
        @JsonProperty("email_addresses")
        Set<String> emailAddresses,
        @JsonProperty("first_name")
        Set<String> firstNames,
        @JsonProperty("last_name")
        Set<String> lastNames
) implements MongoEntity {

    @Override
    @JsonProperty("id")
    public String id() {
        return id;
    }

    @JsonProperty("hostnames")
    public Set<String> hostnames() {
        return hostnames;
    }

    @JsonProperty("ip_addresses")
    public Set<String> ipAddresses() {
        return ipAddresses;
    }

    @JsonProperty("mac_addresses")
    public Set<String> macAddresses() {
        return macAddresses;
    }

    @JsonProperty("usernames")
    public Set<String> usernames() {
        return usernames;
    }

    @JsonProperty("user_ids")
    public Set<String> userIds() {
        return userIds;
    }

    @JsonProperty("email_addresses")
    public Set<String> emailAddresses() {
        return emailAddresses;
    }

    /**
     * The JSON key is singular "first_name" although it holds a set of names. "last_name" follows
     * the same pattern.
     */
    @JsonProperty("first_name")
    public Set<String> firstNames() {
        return firstNames;
    }

    @JsonProperty("last_name")
    public Set<String> lastNames() {
        return lastNames;
    }

}
