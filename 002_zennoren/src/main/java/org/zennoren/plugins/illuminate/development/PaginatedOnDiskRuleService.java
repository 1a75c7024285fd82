/*
 * Answers paginated rule searches by copying the manager's current rules into a new list. That
 * list goes to findPaginatedWithQueryAndSort along with the query, sort and page settings.
 */
package org.zennoren.plugins.illuminate.development;

import jakarta.inject.Inject;

import java.util.ArrayList;

import org.zennoren.plugins.pipelineprocessor.db.PaginatedRuleService;
import org.zennoren.plugins.pipelineprocessor.db.RuleDao;
import org.graylog2.database.PaginatedList;
import org.graylog2.search.SearchQuery;

public class PaginatedOnDiskRuleService implements PaginatedRuleService {
    private final DevelopmentConfigDirectoryManager devConfigManager;

    @Inject
    public PaginatedOnDiskRuleService(DevelopmentConfigDirectoryManager devConfigManager) {
        this.devConfigManager = devConfigManager;
    }

    public PaginatedList<RuleDao> findPaginated(SearchQuery searchQuery, int page, int perPage, String sortField, String order) {
        // The argument order differs from this method's own: sort field and order come before page
        // and perPage.
        return devConfigManager.findPaginatedWithQueryAndSort(new ArrayList<>(devConfigManager.getRules()), RuleDao.class, searchQuery, sortField, order, page, perPage);
    }
}
