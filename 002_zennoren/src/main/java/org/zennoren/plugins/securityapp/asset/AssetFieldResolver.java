package org.zennoren.plugins.securityapp.asset;

import jakarta.ws.rs.BadRequestException;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.EntryStream;

import org.graylog2.shared.utilities.StringUtils;

/**
 * The values from {@link org.zennoren.plugins.securityapp.periodicals.gim.GimEntity GimEntity} have a many-to-one
 * relationship to the values of {@link org.zennoren.plugins.securityapp.asset.model.Asset Asset} field values. For
 * example, {@code source_ip}, {@code event_observer_ip} and {@code host_ip} in GimEntity map to
 * {@code ip_addresses} in Asset. This class provides a mapping from a GimEntity field to an Asset field.
 */
public class AssetFieldResolver {
    // GimEntity fields
    public static final Set<String> IP_FIELDS = Set.of(
            "source_ip", "source_ipv6", "source_nat_ip", "destination_ip", "destination_nat_ip", "host_ip",
            "vendor_private_ip", "vendor_private_ipv6", "vendor_public_ip", "vendor_public_ipv6", "event_observer_ip"
    );
    /**
     * A field name may belong to only one of these sets. FIELD_TYPE_MAP is built with toMap, which
     * throws on a duplicate key, so an overlap fails class initialization. Set.of also rejects a
     * name repeated within one set.
     */
    public static final Set<String> HOSTNAME_FIELDS = Set.of(
            "source_hostname", "destination_hostname", "host_hostname"
    );

    public static final Set<String> MAC_ADDRESS_FIELDS = Set.of(
            "source_mac", "destination_mac"
    );

    public static final Set<String> USERNAME_FIELDS = Set.of(
            "user_name", "target_user_name", "user_name_mapped"
    );

    public static final Set<String> USER_ID_FIELDS = Set.of(
            "user_id", "target_user_id"
    );
    public static final Set<String> USER_EMAIL_FIELDS = Set.of(
            "user_email", "target_user_email"
    );

    /**
     * Provides the mapping from GimEntity field names ({@code source_ip}, {@code user_name}, etc.) to individual Asset
     * field names ({@code ip_addresses}, {@code usernames}, etc.).
     *
     * <p>The GimEntity field names in this map are the source of truth.</p>
     */
    public static final Map<String, String> FIELD_TYPE_MAP =
            EntryStream.of(IP_FIELDS.stream().collect(Collectors.toMap(f -> f, f -> "ip_addresses"))) // IPs
            .append(HOSTNAME_FIELDS.stream() // hostnames
                    .collect(Collectors.toMap(f -> f, f -> "hostnames")))
            .append(MAC_ADDRESS_FIELDS.stream() // MAC addresses
                    .collect(Collectors.toMap(f -> f, f -> "mac_addresses")))
            .append(USERNAME_FIELDS.stream() // usernames
                    .collect(Collectors.toMap(f -> f, f -> "usernames")))
            .append(USER_ID_FIELDS.stream() // user IDs
                    .collect(Collectors.toMap(f -> f, f -> "user_ids")))
            .append(USER_EMAIL_FIELDS.stream() // user email addresses
                    .collect(Collectors.toMap(f -> f, f -> "email_addresses")))
            .toMap();

    /**
     * Convenience method for retrieving the corresponding Asset field name
     * from a GimEntity field name
     */
    public static Optional<String> getAssetField(String gimField) {
        // An unknown GimEntity field gives an empty Optional rather than an exception, unlike
        // getGimFields, which rejects unknown names.
        return Optional.ofNullable(FIELD_TYPE_MAP.get(gimField));
    }

    /**
     * Convenience method for retrieving the corresponding GimEntity field names
     * from an Asset field name
     */
    public static Set<String> getGimFields(String assetField) {
        // The case labels must match the Asset names used in FIELD_TYPE_MAP so both lookup
        // directions agree. A null assetField throws NullPointerException from the string switch
        // before any case is tried.
        return switch (assetField) {
            case "ip_addresses" -> IP_FIELDS;
            case "hostnames" -> HOSTNAME_FIELDS;
            case "mac_addresses" -> MAC_ADDRESS_FIELDS;
            case "usernames" -> USERNAME_FIELDS;
            case "user_ids" -> USER_ID_FIELDS;
            case "email_addresses" -> USER_EMAIL_FIELDS;
            // Unknown names reach REST callers as a 400 Bad Request.
            default -> throw new BadRequestException(StringUtils.f("Unsupported field name '%s'", assetField));
        };
    }
}
