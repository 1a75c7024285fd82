package org.zennoren.plugins.securityapp.asset.sources.client.crowdstrike;

import java.util.Locale;

/**
 * API endpoint URLs for different CrowdStrike regions.
 */
public class CrowdStrikeEndpoints {
    /**
     * Get the API base URL for a specific region.
     *
     * @param region CrowdStrike region (us-1, us-2, eu-1, us-gov-1)
     * @return API base URL for the specified region
     */
    public static String getApiUrl(String region) {
        // Matching ignores case and uses Locale.ROOT, and region must be non-null. Unknown values
        // throw IllegalArgumentException, not the IOException callers declare.
        return switch (region.toLowerCase(Locale.ROOT)) {
            case "us-1" -> "https://api.crowdstrike.com";
            case "us-2" -> "https://api.us-2.crowdstrike.com";
            case "eu-1" -> "https://api.eu-1.crowdstrike.com";
            case "us-gov-1" -> "https://api.laggar.gcw.crowdstrike.com";
            default -> throw new IllegalArgumentException("Unknown CrowdStrike region: " + region);
        };
    }
}
