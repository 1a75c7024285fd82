// Stand-in for the host server's collection export service: the server that loads the plug-ins is not part of this project.
package org.graylog2.database.export;

import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;
import jakarta.inject.Inject;
import org.apache.shiro.subject.Subject;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.graylog2.database.MongoConnection;
import org.zennoren.plugins.views.search.searchtypes.Sort;

import java.util.ArrayList;
import java.util.List;

/** Reads the given fields of the documents of a collection that match a filter, in the given order, up to a limit. */
public class MongoCollectionExportService {
    private final MongoConnection mongoConnection;

    @Inject
    public MongoCollectionExportService(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    public List<Document> export(String collectionName, List<String> exportedFieldNames, int limit, Bson dbFilter,
                                 List<Sort> sorts, Subject subject) {
        final List<Bson> order = sorts.stream()
                .map(s -> s.order() == Sort.Order.DESC ? Sorts.descending(s.field()) : Sorts.ascending(s.field()))
                .toList();
        return mongoConnection.getMongoDatabase().getCollection(collectionName)
                .find(dbFilter)
                .projection(Projections.include(exportedFieldNames))
                .sort(Sorts.orderBy(order))
                .limit(limit)
                .into(new ArrayList<>());
    }
}
