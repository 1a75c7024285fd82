// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.views;

import com.mongodb.client.model.Filters;
import jakarta.inject.Inject;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQuery;

import java.util.Optional;
import java.util.function.Predicate;

/** The saved views ("views" collection). */
public class ViewService {
    public static final String COLLECTION_NAME = "views";

    private final MongoCollection<ViewDTO> collection;

    @Inject
    public ViewService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, ViewDTO.class);
    }

    /** Empty for an id that names no stored view, one that is no ObjectId included. */
    public Optional<ViewDTO> get(String id) {
        return ObjectId.isValid(id) ? Optional.ofNullable(collection.find(MongoUtils.idEq(id)).first()) : Optional.empty();
    }

    public ViewDTO save(ViewDTO view) {
        return new MongoUtils<>(collection).save(view);
    }

    /** Replaces the stored view of the same id. */
    public ViewDTO update(ViewDTO view) {
        collection.replaceOne(MongoUtils.idEq(view.id()), view);
        return view;
    }

    /** Views of one type matching the query, filtered by the predicate, sorted and cut to the page (1-based). */
    public PaginatedList<ViewDTO> searchPaginatedByType(ViewDTO.Type type, SearchQuery query, Predicate<ViewDTO> filter,
                                                        SortOrder order, String sortField, int page, int perPage) {
        final Bson match = Filters.and(Filters.eq("type", type.name()), query.toBson());
        return new MongoPaginationHelper<>(collection).filter(match).sort(order.toBsonSort(sortField)).perPage(perPage)
                .page(page, filter);
    }
}
