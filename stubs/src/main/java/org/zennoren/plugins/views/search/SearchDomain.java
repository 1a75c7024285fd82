// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search;

import com.mongodb.client.model.Filters;
import jakarta.inject.Inject;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewService;

import java.util.Objects;
import java.util.Optional;

/** The saved searches ("searches" collection) as a user may see them. */
public class SearchDomain {
    public static final String COLLECTION_NAME = "searches";

    private final MongoCollection<Search> collection;
    private final MongoCollection<ViewDTO> views;

    @Inject
    public SearchDomain(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, Search.class);
        this.views = mongoCollections.collection(ViewService.COLLECTION_NAME, ViewDTO.class);
    }

    /** Empty when there is no such search or the user neither owns it nor may read a view built on it. */
    public Optional<Search> getForUser(String id, SearchUser searchUser) {
        return Optional.ofNullable(collection.find(MongoUtils.idEq(id)).first())
                .filter(search -> Objects.equals(search.owner(), searchUser.username()) || hasReadableView(id, searchUser));
    }

    public Search save(Search search) {
        return new MongoUtils<>(collection).save(search);
    }

    private boolean hasReadableView(String searchId, SearchUser searchUser) {
        return MongoUtils.stream(views.find(Filters.eq("search_id", searchId))).anyMatch(searchUser::canReadView);
    }
}
