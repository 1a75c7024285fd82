/*
 * Serves paginated pipeline queries from the pipelines that DevelopmentConfigDirectoryManager
 * holds. Searching, sorting and cutting out the page are all left to that manager's
 * findPaginatedWithQueryAndSort.
 */
package org.zennoren.plugins.illuminate.development;

import jakarta.inject.Inject;

import java.util.ArrayList;

import org.zennoren.plugins.pipelineprocessor.db.PaginatedPipelineService;
import org.zennoren.plugins.pipelineprocessor.db.PipelineDao;
import org.graylog2.database.PaginatedList;
import org.graylog2.search.SearchQuery;

public class PaginatedOnDiskPipelineService implements PaginatedPipelineService {
    private final DevelopmentConfigDirectoryManager devConfigManager;

    @Inject
    public PaginatedOnDiskPipelineService(DevelopmentConfigDirectoryManager devConfigManager) {
        this.devConfigManager = devConfigManager;
    }

    /**
     * The manager's method takes sortField and order before page and perPage, which is the reverse
     * of this method's parameters. Keep that order when changing either signature.
     */
    public PaginatedList<PipelineDao> findPaginated(SearchQuery searchQuery, int page, int perPage, String sortField, String order) {
        // The pipelines are copied into a new ArrayList, so the paging work leaves the collection
        // from getPipelines untouched.
        return devConfigManager.findPaginatedWithQueryAndSort(new ArrayList<>(devConfigManager.getPipelines()), PipelineDao.class, searchQuery, sortField, order, page, perPage);
    }
}
