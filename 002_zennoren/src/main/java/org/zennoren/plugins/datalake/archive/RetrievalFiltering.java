/*
 * Groups a retrieval's field filters, the operator combining them, and its from and to instants
 * into one record.
 */
package org.zennoren.plugins.datalake.archive;

import java.time.Instant;
import java.util.Set;

import org.zennoren.plugins.datalake.rest.RetrievalFilter;

public record RetrievalFiltering(Set<RetrievalFilter> retrievalFieldFilters,
                                 RetrievalFilter.Operator operator,
                                 Instant from,
                                 Instant to) {
}
