package org.zennoren.plugins.illuminate.util;

import com.github.zafarkhaja.semver.Version;

import java.util.List;

/**
 * Checks whether this server's version meets the version requirements of a bundle or pack.
 */
public final class VersionCompatibilityChecker {
    private VersionCompatibilityChecker() {
    }

    /**
     * The minimum versions hold one entry per major release line, e.g. [6.1.2, 7.0.1]. The server
     * is compatible when it is at least the minimum of its own line, or, when no entry is of its
     * line, newer than all of them. No minimum at all means compatible.
     */
    public static boolean isCompatibleVersion(List<Version> minimumVersions, Version currentVersion) {
        if (minimumVersions == null || minimumVersions.isEmpty()) {
            return true;
        }
        final List<Version> sameLine = minimumVersions.stream()
                .filter(v -> v.majorVersion() == currentVersion.majorVersion())
                .toList();
        if (!sameLine.isEmpty()) {
            return sameLine.stream().anyMatch(currentVersion::isHigherThanOrEquivalentTo);
        }
        return minimumVersions.stream().allMatch(currentVersion::isHigherThanOrEquivalentTo);
    }

    /**
     * The requirements are semver range expressions, e.g. "&gt;=6.1.0 &amp; &lt;7.0.0"; the server is
     * compatible when it satisfies one of them. No requirement at all means compatible.
     */
    public static boolean isCompatibleVersionStrings(List<String> versionRequirements, Version currentVersion) {
        if (versionRequirements == null || versionRequirements.isEmpty()) {
            return true;
        }
        return versionRequirements.stream().anyMatch(currentVersion::satisfies);
    }
}
