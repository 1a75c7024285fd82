package org.zennoren.plugins.securityapp.mitre.service;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless helpers for MITRE tags and IDs.
 */
public class MitreUtils {
    /**
     * Keeps the part before the first dot. An ID without a dot is returned whole, uppercased.
     */
    public static String parseTechniqueIdFromSubTechniqueId(String subTechniqueId) throws MitreParsingException {
        // Split T1003.001 by '.' delimiter to get parent technique T1003, then uppercase for a more consistent format
        return subTechniqueId.split("\\.")[0].toUpperCase(Locale.ROOT);
    }

    public static MitreType getMitreType(String id) {
        // MITRE Ids are case insensitive.
        if (id.toLowerCase(Locale.ROOT).startsWith("ta")) {
            // The "ta" check must come first, because every tactic also starts with "t".
            return MitreType.TACTIC;
        } else if (id.toLowerCase(Locale.ROOT).startsWith("t")) {
            // Any dot at all makes it a sub-technique.
            if (StringUtils.countMatches(id, ".") == 0) {
                return MitreType.TECHNIQUE;
            } else {
                return MitreType.SUB_TECHNIQUE;
            }
        } else {
            return MitreType.NONE;
        }
    }

    public static String getMitreIdFromTag(String tag) throws MitreParsingException {
        // For example, "attack.t1003.001" becomes "T1003.001". A tag without the prefix is only
        // uppercased.
        return tag.toUpperCase(Locale.ROOT).replace("ATTACK.", "");
    }

    /**
     * Returns the node level for a given MITRE ID (e.g. Tactic == 1, Technique == 2, Subtechnique == 3).
     * Note, level 0 has no corresponding mitre type.
     *
     * @param mitreId MITRE ID to check
     * @return level of the node
     */
    public static int getNodeLevel(String mitreId) {
        // Depends on MitreType declaration order. Reordering the enum changes every parent check.
        return MitreUtils.getMitreType(mitreId).ordinal();
    }

    public enum MitreType {
        NONE,
        TACTIC,
        TECHNIQUE,
        SUB_TECHNIQUE
    }
}
