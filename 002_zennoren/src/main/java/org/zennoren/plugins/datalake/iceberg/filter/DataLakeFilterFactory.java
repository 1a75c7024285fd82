/*
 * Turns a set of REST retrieval filters plus a time window into a DataLakeFilter. Each non-empty
 * filter is resolved to its FilterTypeInfo, validated and, if its type asks for it, lower-cased.
 * It then goes either to an in-memory set filter or to an Iceberg equality expression. Under AND,
 * the time range and all field expressions form one AND tree. Under OR, the time range is ANDed
 * with an OR of the field expressions, and a mix of in-memory and Iceberg filters is rejected up
 * front.
 */
package org.zennoren.plugins.datalake.iceberg.filter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zennoren.plugins.datalake.iceberg.IcebergUtils;
import org.zennoren.plugins.datalake.rest.FilterTypeInfo;
import org.zennoren.plugins.datalake.rest.RetrievalFilter;
import org.zennoren.plugins.datalake.rest.RetrievalFilter.Operator;

import static org.graylog2.shared.utilities.StringUtils.f;

public class DataLakeFilterFactory {

    /**
     * Message for the IllegalArgumentException raised when an OR request mixes in-memory fields
     * with Iceberg-backed fields.
     */
    public static final String ILLEGAL_FILTER_MIX_ERROR_MSG = "Cannot use OR filtering when both in-memory filters" +
            " and iceberg filters are present.";

    private DataLakeFilterFactory() {
    }

    public static DataLakeFilter create(final Instant from, final Instant to,
                                        final IcebergFilter.InclusionType inclusionType,
                                        final Set<RetrievalFilter> retrievalFilters,
                                        final Operator operator) {
        final Set<InMemoryFilter> inMemoryFilters = new HashSet<>();
        final List<IcebergFilter> icebergFilters = new ArrayList<>();
        final Set<String> detectedFilterFields = new HashSet<>();

        // The time range is built once and reused. Under AND it is the first list entry, so the
        // final MultipleFilterExpression is never empty even when every retrieval filter is
        // skipped. Under OR it stays out of the list and is ANDed in at the end.
        final TimeRangeFilterExpression timeRangeFilterExpression =
                new TimeRangeFilterExpression(from, to, inclusionType);
        if (operator == Operator.AND) {
            icebergFilters.add(timeRangeFilterExpression);
        } else if (operator == Operator.OR) {
            // The mix check runs on the raw set, before empty filters are skipped.
            verifyInMemoryAndIcebergFiltersAreNotMixed(retrievalFilters);
        }

        for (RetrievalFilter retrievalFilter : retrievalFilters) {
            if (skipEmptyFilter(retrievalFilter)) {
                continue;
            }

            // The id field maps to COLUMN_ID directly; any other name is looked up in ALL_FILTERS
            // and yields null if unknown, which validate rejects.
            final FilterTypeInfo filterTypeInfo = "id".equals(retrievalFilter.fieldName()) ?
                    FilterTypeInfo.COLUMN_ID : FilterTypeInfo.ALL_FILTERS.get(retrievalFilter.fieldName());

            validate(retrievalFilter, filterTypeInfo, detectedFilterFields, operator);

            final Object normalizedValue = normalizeValue(retrievalFilter.value(), filterTypeInfo);

            // Fields flagged as in-memory add nothing to the Iceberg list, and a value that is not
            // a Collection after normalization adds no filter at all.
            if (filterTypeInfo.inMemoryFilter()) {
                //Collection is in-memory filterable, iceberg expression will be applied on time range
                if (normalizedValue instanceof Collection<?> setValue) {
                    inMemoryFilters.add(new InMemorySetFilter(retrievalFilter.fieldName(), new HashSet<>(setValue)));
                }
            } else {
                final FieldFilterExpression fieldFilterExpression = new FieldFilterExpression(
                        retrievalFilter.fieldName(),
                        normalizedValue,
                        FieldFilterExpression.Operator.EQUALS
                );
                icebergFilters.add(fieldFilterExpression);
            }
            // The field is recorded after validation, so the duplicate check only sees earlier
            // filters; under AND a second filter on the same field throws.
            detectedFilterFields.add(retrievalFilter.fieldName());
        }

        return switch (operator) {
            // Example: filters on two Iceberg fields a and b give time AND (a OR b); with only
            // in-memory filters the tree is just the time range.
            case OR -> DataLakeFilter.create(from,
                    to,
                    new MultipleFilterExpression(
                            !icebergFilters.isEmpty() ?
                                    List.of(
                                            timeRangeFilterExpression,
                                            new MultipleFilterExpression(icebergFilters, Operator.OR) // Combine narrowing filters with OR
                                    )
                                    :
                                    List.of(timeRangeFilterExpression),
                            Operator.AND),
                    inMemoryFilters,
                    Operator.OR
            );

            // The AND result is one flat AND over the time range and every field expression, for
            // example time AND a AND b.
            default -> DataLakeFilter.create(from,
                    to,
                    new MultipleFilterExpression(icebergFilters, Operator.AND),
                    inMemoryFilters,
                    Operator.AND);
        };
    }

    /**
     * Counts the filters whose non-null field resolves to an in-memory type; all others, including
     * blank, unknown or null-named filters, count as normal. Example: three filters with one
     * in-memory field give counts of 1 and 2, so it throws.
     */
    private static void verifyInMemoryAndIcebergFiltersAreNotMixed(final Set<RetrievalFilter> retrievalFilters) {
        final long inMemoryFiltersCount = retrievalFilters.stream()
                .filter(retrievalFilter -> retrievalFilter.fieldName() != null)
                .map(retrievalFilter ->
                        "id".equals(retrievalFilter.fieldName()) ?
                                FilterTypeInfo.COLUMN_ID : FilterTypeInfo.ALL_FILTERS.get(retrievalFilter.fieldName()))
                .filter(typeInfo -> typeInfo != null && typeInfo.inMemoryFilter())
                .count();
        final long normalFilterCount = retrievalFilters.size() - inMemoryFiltersCount;
        if (normalFilterCount > 0 && inMemoryFiltersCount > 0) {
            throw new IllegalArgumentException(ILLEGAL_FILTER_MIX_ERROR_MSG);
        }
    }

    public static DataLakeFilter create(final Instant from, final Instant to,
                                        final IcebergFilter.InclusionType inclusionType,
                                        final Set<RetrievalFilter> retrievalFilters) {
        return create(from, to, inclusionType, retrievalFilters, Operator.AND);
    }

    /**
     * Lower-casing is delegated to IcebergUtils only when the field's type info asks for it;
     * otherwise the value passes through unchanged.
     */
    private static Object normalizeValue(final Object value, final FilterTypeInfo filterTypeInfo) {
        if (filterTypeInfo.normalizeValue()) {
            return IcebergUtils.normalizeToLowerCase(value);
        } else {
            return value;
        }
    }

    /**
     * Checks run in order: unknown field, wrong value type, then a repeated field under AND. OR
     * allows repeats, so two filters on one field become two ORed equalities.
     */
    private static void validate(final RetrievalFilter retrievalFilter, final FilterTypeInfo typeInfo,
                                 final Set<String> detectedFilterFields,
                                 final Operator operator) throws IllegalArgumentException {
        if (typeInfo == null) {
            throw new IllegalArgumentException("Unable to find filter type info for field: " +
                    retrievalFilter.fieldName());
        }

        // The value must be an instance of the declared class, so a subclass instance also passes.
        if (!typeInfo.clazz().isInstance(retrievalFilter.value())) {
            throw new IllegalArgumentException(f("Invalid type passed for field %s. Expected %s but recieved %s",
                    typeInfo.fieldName(), typeInfo.clazz().getCanonicalName(),
                    retrievalFilter.value().getClass().getCanonicalName()));
        }

        if (operator == Operator.AND && detectedFilterFields.contains(retrievalFilter.fieldName())) {
            throw new IllegalArgumentException(f("Already detected a filter for field %s",
                    retrievalFilter.fieldName()));
        }
    }

    /**
     * Skips a filter with a blank field name, a null value, an empty string or an empty Set; an
     * empty collection of any other type is not skipped.
     */
    private static boolean skipEmptyFilter(final RetrievalFilter retrievalFilter) {
        if (org.apache.commons.lang3.StringUtils.isBlank(retrievalFilter.fieldName()) || retrievalFilter.value() == null) {
            return true;
        } else if (retrievalFilter.value() instanceof String stringValue) {
            return stringValue.isEmpty();
        } else return retrievalFilter.value() instanceof Set<?> setValue && setValue.isEmpty();
    }
}
