/*
 * Keeps instant archiving configurations in MongoDB and tells the cluster about changes. Before
 * storing, save checks the archive name pattern, forbids renaming an existing configuration and
 * requires at least one stream; it then posts an update event carrying the stored id. delete
 * removes by id and posts a delete event. Listing, lookup by stream and bulk enabling go straight
 * to a typed collection handle, and a local event subscription strips deleted streams from
 * configurations.
 */
package org.zennoren.plugins.storage.server.rest;

import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.primitives.Ints;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.StreamSupport;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.storage.server.InstantArchivingConfigDeleteEvent;
import org.zennoren.plugins.storage.server.InstantArchivingConfigUpdateEvent;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.PaginatedDbService;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.filtering.DbQueryCreator;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.rest.PaginationParameters;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.streams.events.StreamDeletedEvent;

@Singleton
public class InstantArchivingConfigurationService extends PaginatedDbService<InstantArchivingConfiguration> {
    public static final String COLLECTION_NAME = "instant_archiving_config";

    private final ClusterEventBus clusterEventBus;
    private final MongoCollection<InstantArchivingConfiguration> collection;

    @Inject
    public InstantArchivingConfigurationService(
            MongoConnection mongoConnection,
            MongoJackObjectMapperProvider mapper,
            MongoCollections mongoCollections,
            ClusterEventBus clusterEventBus,
            EventBus eventBus
    ) {
        super(mongoConnection, mapper, InstantArchivingConfiguration.class, COLLECTION_NAME);

        // The unique index on archive_name makes MongoDB reject a second configuration whose name
        // is already in use; together with the rename ban in validateConfig, each name stays tied
        // to one configuration id.
        db.createIndex(new BasicDBObject(InstantArchivingConfiguration.ARCHIVE_NAME, 1), new BasicDBObject("unique", true));
        this.collection = mongoCollections.collection(COLLECTION_NAME, InstantArchivingConfiguration.class);
        this.clusterEventBus = clusterEventBus;
        // Registering on the local bus is what lets handleStreamDeletionEvent receive
        // StreamDeletedEvent; events this service emits go out on the cluster bus instead.
        eventBus.register(this);
    }

    @Override
    public InstantArchivingConfiguration save(InstantArchivingConfiguration config) {
        validateConfig(config);
        // Validation runs before the write, so a rejected request stores nothing and posts no
        // event; the event takes the saved record's id because an incoming configuration may have
        // a null id.
        var savedConfig = super.save(config);
        clusterEventBus.post(new InstantArchivingConfigUpdateEvent(savedConfig.id()));
        return savedConfig;
    }

    @Override
    public int delete(String id) {
        var deleted = super.delete(id);
        // The delete event is posted whatever count super.delete returned, including zero.
        clusterEventBus.post(new InstantArchivingConfigDeleteEvent(id));
        return deleted;
    }

    private void validateConfig(InstantArchivingConfiguration configuration) {
        var archiveName = configuration.archiveName();

        // The name must start with a lowercase letter or digit and continue with lowercase
        // letters, digits, '_', '-' or '+': "audit-logs_2" passes, while "Audit", "_logs" and an
        // empty name are rejected.
        if (!archiveName.matches("^[a-z0-9][a-z0-9_\\-+]*$")) {
            throw new BadRequestException("The archive name should begin with a letter or a number, be in lowercase, and may consist of alphanumeric characters along with '_', '-', and '+'.");
        }

        // A configuration whose id matches no stored document passes this check unchanged.
        if(Objects.nonNull(configuration.id())) {
            get(configuration.id()).ifPresent(existingConfig -> {
                if (!existingConfig.archiveName().equals(configuration.archiveName())){
                    throw new BadRequestException("Changing the archive name for existing configurations is forbidden");
                }
            });
        }

        if (configuration.streamIds().isEmpty()) {
            throw new BadRequestException("Configure at least one stream that should be archived");
        }
    }

    public PageListResponse<InstantArchivingConfiguration> findPaginated(PaginationParameters paginationParams) {
        final var dbQuery = new DbQueryCreator(InstantArchivingConfiguration.ARCHIVE_NAME,
                InstantArchivingConfiguration.ENTITY_ATTRIBUTES).createDbQuery(List.of(),
                paginationParams.getQuery());

        // Any order other than "desc" in any letter case, including a missing one, sorts
        // ascending.
        final Bson dbSort = "desc".equalsIgnoreCase(paginationParams.getOrder())
                ? Sorts.descending(paginationParams.getSortBy())
                : Sorts.ascending(paginationParams.getSortBy());

        // Pages are 1-based: page 3 with 20 per page skips 40 documents, and page 0 or 1 skips
        // none; the total comes from a separate count over the same filter, clamped to int range
        // by saturatedCast.
        final var paged = collection.find(dbQuery)
                .sort(dbSort)
                .limit(paginationParams.getPerPage())
                .skip(paginationParams.getPerPage() * Math.max(0, paginationParams.getPage() - 1))
                .into(new PaginatedList<>(new ArrayList<>(), Ints.saturatedCast(collection.countDocuments(dbQuery)), paginationParams.getPage(), paginationParams.getPerPage()));

        final PaginatedList.PaginationInfo p = paged.pagination();

        return PageListResponse.create(
                paginationParams.getQuery(),
                p,
                p.total(),
                paginationParams.getSortBy(),
                paginationParams.getOrder(),
                paged.stream().toList(),
                InstantArchivingConfiguration.ENTITY_ATTRIBUTES,
                InstantArchivingConfiguration.ENTITY_DEFAULTS
        );
    }

    public List<InstantArchivingConfiguration> findByStreamIds(ImmutableSet<String> streamIds) {
        // $in against the stream_ids array matches any configuration that lists at least one of
        // the given streams; an empty set matches nothing.
        var instantArchivingConfigurations = collection.find(Filters.in(InstantArchivingConfiguration.STREAM_IDS, streamIds));

        return StreamSupport.stream(instantArchivingConfigurations.spliterator(), false).toList();
    }

    public void setEnabledStatus(InstantArchivingSetConfigEnabledRequest archivingSetConfigEnabledRequest) {
        // An empty id list leaves the collection untouched; each id must be a valid ObjectId hex
        // string or the conversion throws. Unlike save, this path posts no update event.
        if (!archivingSetConfigEnabledRequest.configIds().isEmpty()) {
            List<ObjectId> objectIds = archivingSetConfigEnabledRequest.configIds().stream()
                    .map(ObjectId::new)
                    .toList();

            collection.updateMany(
                    Filters.in("_id", objectIds),
                    Updates.set(InstantArchivingConfiguration.ENABLED, archivingSetConfigEnabledRequest.enabled())
            );
        }
    }

    // Removes the deleted stream from every configuration that references it.
    @Subscribe
    private void handleStreamDeletionEvent(StreamDeletedEvent streamDeletedEvent) {
        // A configuration whose only stream is pulled is left with an empty stream list, which
        // validateConfig would reject on its next save.
        collection.updateMany(Filters.in(InstantArchivingConfiguration.STREAM_IDS, streamDeletedEvent.streamId()), Updates.pull(InstantArchivingConfiguration.STREAM_IDS, streamDeletedEvent.streamId()));
    }
}
