/*
 * Defines storage for retrieval results: add, remove, look up by id or stream, and list a
 * permission-filtered page with filters.
 */
package org.zennoren.plugins.datalake;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.graylog2.rest.PaginationParameters;
import org.graylog2.rest.models.tools.responses.PageListResponse;

public interface DataLakeRetrievalResultService {
    void addRetrievalResult(DataLakeRetrievalResult result);

    void removeRetrievalResult(DataLakeRetrievalResult result);

    Optional<DataLakeRetrievalResult> getRetrievalResult(String id);

    List<DataLakeRetrievalResult> getRetrievalResultsForStream(String streamId);

    /**
     * The predicate receives a result's stream id and decides whether the caller may see that
     * result.
     */
    PageListResponse<DataLakeRetrievalResult> getRetrievals(Predicate<String> streamPermissionPredicate, PaginationParameters paginationParams, List<String> filters);
}
