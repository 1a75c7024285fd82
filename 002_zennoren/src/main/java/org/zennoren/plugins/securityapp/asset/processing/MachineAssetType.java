/*
 * Enumerates the accepted machine asset lookup types and renders them as one lower-case,
 * comma-separated string for descriptions and error messages.
 */
package org.zennoren.plugins.securityapp.asset.processing;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.graylog2.shared.utilities.StringUtils;

/**
 * Types of lookups supported for a Machine Asset.
 */
enum MachineAssetType {
    NAME,
    IP,
    MAC,
    HOSTNAME;

    /**
     * For the current constants this returns "name, ip, mac, hostname".
     */
    public static String list() {
        return Arrays.stream(MachineAssetType.values())
                .map(Enum::toString)
                .map(StringUtils::toLowerCase)
                .collect(Collectors.joining(", "));
    }
}
