// Stand-in for the host server's paged user lists: the server that loads the plug-ins is not part of this project.
package org.graylog2.users;

import com.mongodb.client.model.Filters;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQuery;
import org.graylog2.shared.users.UserService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@Singleton
public class PaginatedUserService {
    private final MongoConnection mongoConnection;

    @Inject
    public PaginatedUserService(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    /** The users among the given ids that match the query, one page of them. */
    public PaginatedList<UserOverviewDTO> findPaginatedByUserId(SearchQuery searchQuery, int page, int perPage,
                                                                String sortField, SortOrder order, Set<String> userIds) {
        final List<ObjectId> ids = userIds.stream().filter(ObjectId::isValid).map(ObjectId::new).toList();
        final var filter = Filters.and(searchQuery.toBson(), Filters.in("_id", ids));
        final var users = mongoConnection.getMongoDatabase().getCollection(UserService.COLLECTION_NAME);
        final int total = (int) users.countDocuments(filter);
        final var find = users.find(filter).sort(order.toBsonSort(sortField));
        final List<UserOverviewDTO> entries = (perPage > 0 ? find.skip(perPage * Math.max(0, page - 1)).limit(perPage) : find)
                .map(PaginatedUserService::toOverview).into(new ArrayList<>());
        return new PaginatedList<>(entries, total, page, perPage);
    }

    private static UserOverviewDTO toOverview(Document doc) {
        return new UserOverviewDTO(doc.getObjectId("_id").toHexString(), doc.getString("username"),
                doc.getString("full_name"), doc.getString("email"));
    }
}
