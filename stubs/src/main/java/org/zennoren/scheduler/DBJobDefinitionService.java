// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler;

import com.mongodb.client.model.Filters;
import jakarta.inject.Inject;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

import java.util.Optional;

/** The job definitions ("scheduler_job_definitions" collection). */
public class DBJobDefinitionService {
    public static final String COLLECTION_NAME = "scheduler_job_definitions";

    private final MongoCollection<JobDefinitionDto> collection;
    private final MongoUtils<JobDefinitionDto> mongoUtils;

    @Inject
    public DBJobDefinitionService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, JobDefinitionDto.class);
        this.mongoUtils = mongoCollections.utils(collection);
    }

    public Optional<JobDefinitionDto> get(String id) {
        return mongoUtils.getById(id);
    }

    /** The first definition whose config has the given value under the given field. */
    public Optional<JobDefinitionDto> getByConfigField(String configField, Object value) {
        return Optional.ofNullable(collection.find(Filters.eq(JobDefinitionDto.FIELD_CONFIG + "." + configField, value)).first());
    }

    public java.util.List<JobDefinitionDto> getByQuery(org.bson.conversions.Bson query) {
        return MongoUtils.stream(collection.find(query)).toList();
    }

    public JobDefinitionDto save(JobDefinitionDto definition) {
        return mongoUtils.save(definition);
    }

    /** The stored definition with the given one's id, or the given one, stored. */
    public JobDefinitionDto findOrCreate(JobDefinitionDto definition) {
        return Optional.ofNullable(definition.id()).flatMap(this::get).orElseGet(() -> save(definition));
    }

    public boolean delete(String id) {
        return mongoUtils.deleteById(id);
    }
}
