// Stand-in for the host server's pipeline storage: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.db;

import org.graylog2.database.PaginatedList;
import org.graylog2.search.SearchQuery;

/** Pages of the pipelines, filtered by a query and sorted by a field ("asc" or "desc"). */
public interface PaginatedPipelineService {
    PaginatedList<PipelineDao> findPaginated(SearchQuery searchQuery, int page, int perPage, String sortField, String order);
}
