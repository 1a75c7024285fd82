/*
 * Carries what is needed to read data-lake rows for one query. That is a time window, which side
 * of the indexed split to include, one Iceberg filter tree to push down, a set of in-memory
 * filters to run on each fetched record, and the operator that joins the pushed-down part with the
 * in-memory part. The static create overloads differ only in which fields fall back to defaults.
 */
package org.zennoren.plugins.datalake.iceberg.filter;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import org.zennoren.plugins.datalake.rest.RetrievalFilter;
import org.zennoren.plugins.datalake.rest.RetrievalFilter.Operator;

public record DataLakeFilter(Instant from,
                             Instant to,
                             IcebergFilter.InclusionType inclusionType,
                             IcebergFilter icebergFilter,
                             Set<InMemoryFilter> inMemoryFilters,
                             RetrievalFilter.Operator operator) {

    /**
     * Defaults the inclusion type to BOTH and the operator to AND, and stores the given in-memory
     * set as passed.
     */
    public static DataLakeFilter create(final Instant from, final Instant to,
                                        final IcebergFilter icebergFilter,
                                        final Set<InMemoryFilter> inMemoryFilters) {
        return new DataLakeFilter(
                from,
                to,
                IcebergFilter.InclusionType.BOTH,
                icebergFilter,
                inMemoryFilters,
                Operator.AND
        );
    }

    /**
     * Uses a new empty HashSet for the in-memory filters, so the record holds no null set on this
     * path.
     */
    public static DataLakeFilter create(final Instant from, final Instant to,
                                        final IcebergFilter icebergFilter) {
        return new DataLakeFilter(
                from,
                to,
                IcebergFilter.InclusionType.BOTH,
                icebergFilter,
                new HashSet<>(),
                Operator.AND
        );
    }

    /**
     * This is the only overload that keeps a caller-chosen inclusion type; in-memory filters start
     * empty and the operator is AND.
     */
    public static DataLakeFilter create(final Instant from, final Instant to,
                                        final IcebergFilter.InclusionType inclusionType,
                                        final IcebergFilter icebergFilter) {
        return new DataLakeFilter(
                from,
                to,
                inclusionType,
                icebergFilter,
                new HashSet<>(),
                Operator.AND
        );
    }

    /**
     * Lets the caller pick the operator while the inclusion type falls back to BOTH;
     * DataLakeFilterFactory builds every result through this overload.
     */
    public static DataLakeFilter create(final Instant from, final Instant to,
                                        final IcebergFilter icebergFilter,
                                        final Set<InMemoryFilter> inMemoryFilters,
                                        final Operator operator) {

        return new DataLakeFilter(
                from,
                to,
                IcebergFilter.InclusionType.BOTH,
                icebergFilter,
                inMemoryFilters,
                operator
        );
    }
}
