package org.zennoren.plugins.illuminate.illuminatehub;

import com.github.zafarkhaja.semver.Version;

/**
 * Static helpers for Illuminate bundle version strings that may carry a "v" and a "+TYPE" suffix.
 */
public class IlluminateVersionParser {

    private IlluminateVersionParser() {}

    /**
     * Every lowercase "v" is removed, not just a prefix. "v5.1.0+SEC" parses as "5.1.0+SEC", and
     * unparsable text returns null. A null argument throws before the try.
     */
    public static Version parse(String version) {
        String activeBundleVersion = version.replace("v", "");
        Version parsed = null;
        try {
            parsed = Version.parse(activeBundleVersion);
        } catch (Exception ignored) {

        }
        return parsed;
    }

    public static boolean isValidVersion(String version) {
        return parse(version) != null;
    }

    /**
     * Determines whether the hub version is newer than the existing version, comparing the bundle types
     * when both versions are equivalent
     * @param existingVersionStr current, active version
     * @param hubVersionStr new version
     * @return true If the new version is considered newer
     */
    public static boolean hubVersionIsNewer(String existingVersionStr, String hubVersionStr) {
        Version existingVersion = parse(existingVersionStr);
        Version hubVersion = parse(hubVersionStr);

        // if neither is valid
        if (existingVersion == hubVersion) {
            return false;
        }

        // if existing is not valid or null, hub version is newer
        if (existingVersion == null) {
            return true;
        }

        //if only hub version is invalid or null, existing is considered newer
        if (hubVersion == null) {
            return false;
        }

        //most recent version
        if (hubVersion.isHigherThan(existingVersion)) {
            return true;
        }

        // Past this point only equivalent versions remain that differ in their suffix.
        if (!hubVersion.isEquivalentTo(existingVersion) || hubVersion.equals(existingVersion)) {
            return false;
        }

        //versions are equivalent, compare their bundle types
        int existingVersionMdStart = existingVersionStr.indexOf("+") + 1;
        int hubVersionMdStart = hubVersionStr.indexOf("+") + 1;

        // if not found or invalid metadata (no "+"), then it's generic and belongs to open bundle
        if (existingVersionMdStart == 0) {
            return true;
        }

        // A suffix that is not a BundleType name, or a hub string without "+", is not considered
        // newer.
        BundleType existingBundleType;
        BundleType hubBundleType;
        try {
            existingBundleType = BundleType.valueOf(existingVersionStr.substring(existingVersionMdStart));
            hubBundleType = BundleType.valueOf(hubVersionStr.substring(hubVersionMdStart));
        } catch (IllegalArgumentException e) {
            return false;
        }

        // Declaration order decides the winner. For example, SEC beats ENT for the same version.
        return hubBundleType.compareTo(existingBundleType) > 0;
    }

    /**
     * Enum with ordinals in the order of evaluation
     */
    enum BundleType {
        /**
         * Reordering these constants changes which bundle is preferred.
         */
        OPEN,
        ENT,
        OPS,
        SEC,
    }

}
