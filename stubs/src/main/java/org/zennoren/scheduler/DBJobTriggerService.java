// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler;

import com.mongodb.client.model.Filters;
import jakarta.inject.Inject;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.List;
import java.util.Optional;

/** The job triggers ("scheduler_triggers" collection). */
public class DBJobTriggerService {
    public static final String COLLECTION_NAME = "scheduler_triggers";

    private final MongoCollection<JobTriggerDto> collection;
    private final MongoUtils<JobTriggerDto> mongoUtils;

    @Inject
    public DBJobTriggerService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, JobTriggerDto.class);
        this.mongoUtils = mongoCollections.utils(collection);
    }

    public JobTriggerDto create(JobTriggerDto trigger) {
        if (trigger.id() != null) {
            throw new IllegalArgumentException("A new trigger must not have an id");
        }
        return mongoUtils.save(trigger);
    }

    public JobTriggerDto update(JobTriggerDto trigger) {
        return mongoUtils.save(trigger);
    }

    /** The stored trigger with the given one's id, or the given one, stored under that id. */
    public JobTriggerDto getOrCreate(JobTriggerDto trigger) {
        return Optional.ofNullable(trigger.id()).flatMap(this::get).orElseGet(() -> mongoUtils.save(trigger));
    }

    public boolean delete(String id) {
        return mongoUtils.deleteById(id);
    }

    public Optional<JobTriggerDto> get(String id) {
        return mongoUtils.getById(id);
    }

    public List<JobTriggerDto> getForJob(String jobDefinitionId) {
        return MongoUtils.stream(collection.find(Filters.eq(JobTriggerDto.FIELD_JOB_DEFINITION_ID, jobDefinitionId))).toList();
    }

    public int deleteByJobDefinitionId(String jobDefinitionId) {
        return (int) collection.deleteMany(Filters.eq(JobTriggerDto.FIELD_JOB_DEFINITION_ID, jobDefinitionId)).getDeletedCount();
    }

    /** The caller closes the stream. */
    public java.util.stream.Stream<JobTriggerDto> streamByQuery(org.bson.conversions.Bson query) {
        return MongoUtils.stream(collection.find(query));
    }

    public long countByQuery(org.bson.conversions.Bson query) {
        return collection.countDocuments(query);
    }

    public int deleteByQuery(org.bson.conversions.Bson query) {
        return (int) collection.deleteMany(query).getDeletedCount();
    }

    /** Marks the first matching trigger CANCELLED; gives it as it was before. */
    public Optional<JobTriggerDto> cancelTriggerByQuery(org.bson.conversions.Bson query) {
        return Optional.ofNullable(collection.findOneAndUpdate(query,
                com.mongodb.client.model.Updates.set(JobTriggerDto.FIELD_STATUS, JobTriggerStatus.CANCELLED.name())));
    }

    /** Runnable triggers whose next time has come, oldest first. */
    public List<JobTriggerDto> dueTriggers() {
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        return MongoUtils.stream(collection.find(Filters.eq(JobTriggerDto.FIELD_STATUS, JobTriggerStatus.RUNNABLE.name())))
                .filter(trigger -> trigger.nextTime() == null || !trigger.nextTime().isAfter(now))
                .sorted(java.util.Comparator.comparing(JobTriggerDto::nextTime, java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder())))
                .toList();
    }
}
