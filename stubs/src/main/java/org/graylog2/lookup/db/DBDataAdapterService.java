// Stand-in for the host server's data adapter store: the server that loads the plug-ins is not part of this project.
package org.graylog2.lookup.db;

import com.mongodb.client.model.Filters;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.lookup.dto.DataAdapterDto;

import java.util.Optional;

/** The data adapters that the host stores. */
@Singleton
public class DBDataAdapterService {
    public static final String COLLECTION_NAME = "lut_data_adapters";

    private final MongoCollection<DataAdapterDto> collection;

    @Inject
    public DBDataAdapterService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, DataAdapterDto.class);
    }

    /** The data adapters with the given ids; the caller closes the stream. */
    public java.util.stream.Stream<DataAdapterDto> streamByIds(java.util.Collection<String> ids) {
        return MongoUtils.stream(collection.find(MongoUtils.stringIdsIn(ids)));
    }

    public java.util.List<DataAdapterDto> findAll() {
        return collection.find().into(new java.util.ArrayList<>());
    }

    /** Inserts an adapter without id, replaces one with id; gives it as stored. */
    public DataAdapterDto save(DataAdapterDto dto) {
        return new MongoUtils<>(collection).save(dto);
    }

    private org.graylog2.events.ClusterEventBus clusterEventBus;

    @Inject
    void setClusterEventBus(org.graylog2.events.ClusterEventBus clusterEventBus) {
        this.clusterEventBus = clusterEventBus;
    }

    /** Saves the adapter under its own id, even one of another owner. */
    public DataAdapterDto forceSave(DataAdapterDto dto) {
        return save(dto);
    }

    /** Deletes the adapter, whoever owns it, and tells the running lookup tables. */
    public void deleteAndPostEventImmutable(String id) {
        collection.deleteOne(Filters.eq("_id", new ObjectId(id)));
        if (clusterEventBus != null) {
            clusterEventBus.post(org.graylog2.lookup.events.DataAdaptersDeleted.create(id));
        }
    }

    /** Tells the running lookup tables that these adapters changed. */
    public void postBulkUpdate(java.util.Set<String> ids) {
        if (clusterEventBus != null && !ids.isEmpty()) {
            clusterEventBus.post(new org.graylog2.lookup.events.DataAdaptersUpdated(ids));
        }
    }

    public Optional<DataAdapterDto> get(String idOrName) {
        if (ObjectId.isValid(idOrName)) {
            return Optional.ofNullable(collection.find(Filters.eq("_id", new ObjectId(idOrName))).first());
        }
        return Optional.ofNullable(collection.find(Filters.eq("name", idOrName)).first());
    }
}
