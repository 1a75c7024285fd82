// Stand-in for the host server's pipeline storage: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.db.mongodb;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.NotFoundException;
import org.zennoren.plugins.pipelineprocessor.db.PipelineDao;
import org.zennoren.plugins.pipelineprocessor.db.PipelineService;

import java.util.ArrayList;
import java.util.Collection;

/** The pipelines kept in MongoDB; a new one gets a fresh id. */
@Singleton
public class MongoDbPipelineService implements PipelineService {
    public static final String COLLECTION_NAME = "pipeline_processor_pipelines";

    private final MongoCollection<PipelineDao> collection;

    @Inject
    public MongoDbPipelineService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, PipelineDao.class);
    }

    @Override
    public PipelineDao save(PipelineDao dao) {
        final PipelineDao stored = dao.id() == null ? dao.toBuilder().id(new ObjectId().toHexString()).build() : dao;
        collection.replaceOne(Filters.eq("id", stored.id()), stored, new ReplaceOptions().upsert(true));
        return stored;
    }

    @Override
    public PipelineDao save(PipelineDao dao, boolean checkMutability) {
        return save(dao);
    }

    @Override
    public PipelineDao load(String id) throws NotFoundException {
        final PipelineDao found = collection.find(Filters.eq("id", id)).first();
        if (found == null) {
            throw new NotFoundException("No pipelines with id <" + id + ">");
        }
        return found;
    }

    @Override
    public PipelineDao loadByName(String name) throws NotFoundException {
        final PipelineDao found = collection.find(Filters.eq("title", name)).first();
        if (found == null) {
            throw new NotFoundException("No pipelines with title <" + name + ">");
        }
        return found;
    }

    @Override
    public Collection<PipelineDao> loadAll() {
        return collection.find().into(new ArrayList<>());
    }

    @Override
    public void delete(String id) {
        collection.deleteOne(Filters.eq("id", id));
    }

    public long count(Bson filter) {
        return collection.countDocuments(filter);
    }
}
