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
import org.zennoren.plugins.pipelineprocessor.db.PipelineDao;
import org.zennoren.plugins.pipelineprocessor.db.PaginatedPipelineService;

/** Pages of the pipelines kept in MongoDB. */
@Singleton
public class PaginatedMongoDbPipelineService implements PaginatedPipelineService {
    private final MongoCollection<PipelineDao> collection;

    @Inject
    public PaginatedMongoDbPipelineService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(MongoDbPipelineService.COLLECTION_NAME, PipelineDao.class);
    }

    @Override
    public PaginatedList<PipelineDao> findPaginated(SearchQuery searchQuery, int page, int perPage, String sortField, String order) {
        return new MongoPaginationHelper<>(collection).filter(searchQuery.toBson())
                .sort("desc".equalsIgnoreCase(order) ? Sorts.descending(sortField) : Sorts.ascending(sortField))
                .perPage(perPage)
                .page(page);
    }
}
