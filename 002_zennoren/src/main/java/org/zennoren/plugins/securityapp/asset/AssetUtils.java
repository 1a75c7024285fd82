/*
 * Converts asset id strings into ObjectIds, quietly dropping any that do not parse, and can turn
 * the surviving ids back into strings.
 */
package org.zennoren.plugins.securityapp.asset;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

public final class AssetUtils {
    private AssetUtils() {}

    /**
     * Null or empty input gives an empty set. Strings that ObjectId rejects, such as "abc", are
     * dropped, and duplicates merge in the set.
     */
    public static Set<ObjectId> parseValidAssetIds(Set<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return Set.of();
        }
        return ids.stream()
                .map(idString -> {
                    try {
                        return new ObjectId(idString);
                    } catch(IllegalArgumentException e) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Keeps only the ids that parse, returned in ObjectId's own string form.
     */
    public static Set<String> filterValidAssetIdStrings(Set<String> ids) {
        return parseValidAssetIds(ids)
                .stream()
                .map(ObjectId::toString)
                .collect(Collectors.toSet());
    }
}
