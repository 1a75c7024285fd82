package org.zennoren.plugins.datalake.rest;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.events.ClusterEventBus;
import org.zennoren.plugins.datalake.DataLakeArchivingConfigUpdateEvent;

/**
 * The Data Lake configuration of each stream: whether its messages are written into the Data Lake
 * and how long they are kept there. A stream without a stored configuration is not written. Every
 * change is announced on the cluster event bus with the ids of the changed configurations.
 */
@Singleton
public class DataLakeConfigurationService {
    public static final String COLLECTION_NAME = "data_lake_archiving_configurations";

    private final MongoCollection<DataLakeArchivingConfiguration> collection;
    private final MongoUtils<DataLakeArchivingConfiguration> mongoUtils;
    private final ClusterEventBus clusterEventBus;

    @Inject
    public DataLakeConfigurationService(MongoCollections mongoCollections, ClusterEventBus clusterEventBus) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, DataLakeArchivingConfiguration.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.clusterEventBus = clusterEventBus;
    }

    public List<DataLakeArchivingConfiguration> all() {
        return MongoUtils.stream(collection.find()).toList();
    }

    public Optional<DataLakeArchivingConfiguration> get(String id) {
        return mongoUtils.getById(id);
    }

    public Optional<DataLakeArchivingConfiguration> getByStreamId(String streamId) {
        return Optional.ofNullable(collection.find(Filters.eq(DataLakeArchivingConfiguration.STREAM_ID, streamId)).first());
    }

    public List<DataLakeArchivingConfiguration> getByStreamIds(Collection<String> streamIds) {
        return MongoUtils.stream(collection.find(Filters.in(DataLakeArchivingConfiguration.STREAM_ID, streamIds))).toList();
    }

    public Set<DataLakeArchivingConfiguration> getEnabledConfigurations() {
        return new HashSet<>(MongoUtils.stream(collection.find(Filters.eq(DataLakeArchivingConfiguration.ENABLED, true))).toList());
    }

    /**
     * Turns writing into the Data Lake on or off for the streams of the request that the predicate
     * permits; the others are left as they are.
     */
    public void enable(Predicate<String> isPermitted, DataLakeConfigEnableRequest request) {
        final Set<String> changedIds = new HashSet<>();
        request.streamIds().stream()
                .filter(isPermitted)
                .forEach(streamId -> changedIds.add(upsert(streamId, config -> config.enabled(request.enabled())).id()));
        if (!changedIds.isEmpty()) {
            clusterEventBus.post(new DataLakeArchivingConfigUpdateEvent(changedIds));
        }
    }

    /**
     * Sets how long the stream's messages are kept in the Data Lake; null falls back to the global
     * retention.
     */
    public void setArchiveRetentionTime(String streamId, Duration retentionTime) {
        final DataLakeArchivingConfiguration saved = upsert(streamId, config -> config.retentionTime(retentionTime));
        clusterEventBus.post(new DataLakeArchivingConfigUpdateEvent(Set.of(saved.id())));
    }

    private DataLakeArchivingConfiguration upsert(String streamId,
                                                  Function<DataLakeArchivingConfiguration.Builder, DataLakeArchivingConfiguration.Builder> change) {
        final DataLakeArchivingConfiguration.Builder builder = getByStreamId(streamId)
                .map(DataLakeArchivingConfiguration::toBuilder)
                .orElseGet(() -> DataLakeArchivingConfiguration.builder().streamId(streamId));
        return mongoUtils.save(change.apply(builder).build());
    }
}
