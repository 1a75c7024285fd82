// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.db;

import jakarta.inject.Inject;

import java.util.Optional;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.zennoren.plugins.views.search.Search;

/** The saved searches behind views ("searches" collection). */
public class SearchDbService {
    public static final String COLLECTION_NAME = "searches";

    private final MongoCollection<Search> collection;

    @Inject
    public SearchDbService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, Search.class);
    }

    public Optional<Search> get(String id) {
        return Optional.ofNullable(collection.find(MongoUtils.idEq(id)).first());
    }

    public void delete(String id) {
        collection.deleteOne(MongoUtils.idEq(id));
    }

    public Search save(Search search) {
        return new MongoUtils<>(collection).save(search);
    }
}
