// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.views;

import com.mongodb.client.model.Filters;
import jakarta.inject.Inject;
import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.rest.models.SortOrder;
import org.zennoren.plugins.views.search.permissions.SearchUser;

import java.util.function.Predicate;

/** Summaries of the saved views ("views" collection). */
public class ViewSummaryService {
    private final MongoCollection<ViewDTO> collection;

    @Inject
    public ViewSummaryService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(ViewService.COLLECTION_NAME, ViewDTO.class);
    }

    /** Views of one type matching the query that the predicate lets through, sorted and cut to the page (1-based). */
    public PaginatedList<ViewSummaryDTO> searchPaginatedByType(SearchUser searchUser, ViewDTO.Type type, Bson query,
                                                               Predicate<ViewDTO> filter, SortOrder order, String sortField,
                                                               int page, int perPage) {
        final Bson match = Filters.and(Filters.eq("type", type.name()), query);
        final PaginatedList<ViewDTO> views = new MongoPaginationHelper<>(collection).filter(match)
                .sort(order.toBsonSort(sortField)).perPage(perPage).page(page, filter);
        return views.withList(views.stream().map(ViewSummaryDTO::of).toList());
    }
}
