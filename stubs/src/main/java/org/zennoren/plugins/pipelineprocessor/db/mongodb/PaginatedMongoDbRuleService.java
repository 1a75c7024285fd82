// Stand-in for the host server's pipeline storage: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.db.mongodb;

import com.mongodb.client.model.Sorts;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.search.SearchQuery;
import org.zennoren.plugins.pipelineprocessor.db.RuleDao;
import org.zennoren.plugins.pipelineprocessor.db.PaginatedRuleService;

/** Pages of the rules kept in MongoDB. */
@Singleton
public class PaginatedMongoDbRuleService implements PaginatedRuleService {
    private final MongoCollection<RuleDao> collection;

    @Inject
    public PaginatedMongoDbRuleService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(MongoDbRuleService.COLLECTION_NAME, RuleDao.class);
    }

    @Override
    public PaginatedList<RuleDao> findPaginated(SearchQuery searchQuery, int page, int perPage, String sortField, String order) {
        return new MongoPaginationHelper<>(collection).filter(searchQuery.toBson())
                .sort("desc".equalsIgnoreCase(order) ? Sorts.descending(sortField) : Sorts.ascending(sortField))
                .perPage(perPage)
                .page(page);
    }
}
