/*
 * Provides a static helper that lowercases strings and string collections before IcebergWriter
 * stores them.
 */
package org.zennoren.plugins.datalake.iceberg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.shared.utilities.StringUtils;

public class IcebergUtils {

    /**
     * Lowercases strings and collections of strings; other values are returned unchanged.
     */
    public static Object normalizeToLowerCase(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String stringValue) {
            return StringUtils.toLowerCase(stringValue);
        }
        if (value instanceof Collection<?> collection) {
            // Only the first element decides whether a collection counts as strings. Each element
            // goes back through this method, so ["Web01", 5] becomes ["web01", 5]. Sets become a
            // HashSet and anything else an ArrayList. Empty collections are returned as is.
            if (collection.iterator().hasNext() && collection.iterator().next() instanceof String) {
                return collection.stream()
                        .map(IcebergUtils::normalizeToLowerCase)
                        .collect(Collectors.toCollection(() -> {
                            if (collection instanceof Set<?>) {
                                return new HashSet<>();
                            } else {
                                return new ArrayList<>();
                            }
                        }));
            }
        }
        return value;
    }
}
