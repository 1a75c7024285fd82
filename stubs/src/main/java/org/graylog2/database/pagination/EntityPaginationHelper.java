// Stand-in for the host server's entity list filters: the server that loads the plug-ins is not part of this project.
package org.graylog2.database.pagination;

import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNDescriptor;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Filters of entity lists, each "field:value"; entries of the list pass when they pass all filters
 * of one field and any value given for it. A query matches titles containing it, any case.
 */
public final class EntityPaginationHelper {
    private EntityPaginationHelper() {
    }

    /** One "field:value" filter over the fields the extractors read; a field without extractor lets nothing pass. */
    public static <T> Predicate<T> buildPredicate(String filter, Map<String, Function<T, String>> fieldExtractors) {
        final String[] parts = split(filter);
        final Function<T, String> extractor = fieldExtractors.get(parts[0]);
        if (extractor == null) {
            return entry -> false;
        }
        return entry -> parts[1].equals(extractor.apply(entry));
    }

    public static Predicate<GRNDescriptor> queryPredicate(String query) {
        if (query == null || query.isBlank()) {
            return descriptor -> true;
        }
        final String lower = query.toLowerCase(Locale.ROOT);
        return descriptor -> descriptor.title() != null && descriptor.title().toLowerCase(Locale.ROOT).contains(lower);
    }

    /** "type:TYPE" filters on the GRN type of the descriptor. */
    public static Predicate<GRNDescriptor> entityFiltersDescriptorPredicate(List<String> filters) {
        final Predicate<GRN> grnPredicate = entityFiltersGRNPredicate(filters);
        return descriptor -> grnPredicate.test(descriptor.grn());
    }

    /** "type:TYPE" filters on the GRN type; several types: any of them. */
    public static Predicate<GRN> entityFiltersGRNPredicate(List<String> filters) {
        if (filters == null || filters.isEmpty()) {
            return grn -> true;
        }
        final Map<String, Function<GRN, String>> extractors = Map.of("type", GRN::type);
        return filters.stream()
                .map(filter -> buildPredicate(filter, extractors))
                .reduce(Predicate::or)
                .orElse(grn -> true);
    }

    private static String[] split(String filter) {
        final int colon = filter.indexOf(':');
        if (colon < 1) {
            throw new IllegalArgumentException("Invalid filter <" + filter + ">, expected field:value");
        }
        return new String[]{filter.substring(0, colon), filter.substring(colon + 1)};
    }
}
