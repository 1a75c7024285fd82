// Stand-in for the host server's database utilities: the server that loads the plug-ins is not part of this project.
package org.graylog2.database.utils;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** Splits a list filter ("field:value;field:value") for entities that have an entity source. */
public final class SourcedMongoEntityUtils {
    private SourcedMongoEntityUtils() {
    }

    /** The predicate to apply and the filters that remain for the query. */
    public record FilterPredicate<T>(Predicate<T> predicate, List<String> filters) {
    }

    /**
     * Hands back the given predicate and the non-blank filters, split on ';', as query terms (the
     * entity source of an entity is matched by the list's query on its stored field).
     */
    public static <T> FilterPredicate<T> handleScopedEntitySourceFilter(String filters, Predicate<T> predicate) {
        final List<String> parts = filters == null ? List.of() : Arrays.stream(filters.split(";"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
        return new FilterPredicate<>(predicate, parts);
    }
}
