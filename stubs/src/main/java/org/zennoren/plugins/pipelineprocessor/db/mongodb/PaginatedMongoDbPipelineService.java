// Stand-in for the host server's pipeline storage: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.db.mongodb;

import com.mongodb.client.model.Sorts;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.search.SearchQuery;
import org.zennoren.plugins.pipelineprocessor.db.PipelineDao;
import org.zennoren.plugins.pipelineprocessor.db.PaginatedPipelineService;

import java.util.ArrayList;
import java.util.List;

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
        final var filter = searchQuery.toBson();
        final List<PipelineDao> pageItems = collection.find(filter)
                .sort("desc".equalsIgnoreCase(order) ? Sorts.descending(sortField) : Sorts.ascending(sortField))
                .skip(perPage * Math.max(0, page - 1))
                .limit(perPage)
                .into(new ArrayList<>());
        return new PaginatedList<>(pageItems, (int) collection.countDocuments(filter), page, perPage);
    }
}
