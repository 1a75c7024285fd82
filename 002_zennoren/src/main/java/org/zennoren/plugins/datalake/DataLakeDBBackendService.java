/*
 * Stores Data Lake backend definitions in a MongoDB collection and manages which backend is active
 * through the cluster-wide DataLakeConfig. Saving a backend or writing the config first validates
 * access to that backend and claims it for this cluster. When the active backend changes, or its
 * settings are saved, a DataLakeBackendUpdateEvent is posted on the cluster event bus. Switching
 * away from a backend, or deleting one, is refused while the catalog still holds data-bearing
 * entries for it; the error names the affected stream titles. Deleting also releases this
 * cluster's assignment on the backend before the document is removed.
 */
package org.zennoren.plugins.datalake;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.result.InsertOneResult;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.datalake.backend.DataLakeBackendConfig;
import org.zennoren.plugins.datalake.backend.DataLakeBackendSettingsDTO;
import org.zennoren.plugins.datalake.backend.DataLakeBackendUpdateEvent;
import org.zennoren.plugins.datalake.backendaccess.BackendAccessException;
import org.zennoren.plugins.datalake.backendaccess.BackendAccessValidator;
import org.zennoren.plugins.datalake.backendaccess.BackendAccessValidatorFactory;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.streams.StreamService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

public class DataLakeDBBackendService implements DataLakeBackendService {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeDBBackendService.class);
    private final MongoCollection<DataLakeBackendConfig> collection;
    private final ClusterEventBus clusterEventBus;
    private final ClusterConfigService clusterConfigService;
    private final BackendAccessValidatorFactory backendAccessValidatorFactory;
    private final DataLakeCatalogService catalogService;
    private final StreamService streamService;

    @Inject
    public DataLakeDBBackendService(MongoCollections mongoCollections,
                                    ClusterEventBus clusterEventBus,
                                    ClusterConfigService clusterConfigService,
                                    BackendAccessValidatorFactory backendAccessValidatorFactory,
                                    DataLakeCatalogService catalogService,
                                    StreamService streamService) {
        this.collection = mongoCollections.collection("data_lake_backends", DataLakeBackendConfig.class);
        this.clusterEventBus = clusterEventBus;
        this.clusterConfigService = clusterConfigService;
        this.backendAccessValidatorFactory = backendAccessValidatorFactory;
        this.catalogService = catalogService;
        this.streamService = streamService;
        // The unique ascending index on title makes inserting or replacing a second backend with
        // an existing title fail in MongoDB. Creating an index that already exists with the same
        // options is a no-op, so running this on every construction is harmless.
        this.collection.createIndex(Indexes.ascending("title"), new IndexOptions().unique(true));
    }

    @Override
    public DataLakeConfig getConfig() {
        // Falls back to a config with a null active backend when none is stored, so callers never
        // get null; isEnabled reads that default as disabled.
        return clusterConfigService.getOrDefault(DataLakeConfig.class, new DataLakeConfig(null));
    }

    @Override
    public boolean isEnabled() {
        final DataLakeConfig dataLakeConfig = getConfig();
        return isEnabled(dataLakeConfig);
    }

    @Override
    public boolean isEnabled(DataLakeConfig config) {
        // Enabled only when an active backend id is set and its document still exists. A dangling
        // id logs a warning and counts as disabled instead of throwing.
        final String activeBackend = config.activeBackend();
        if (activeBackend != null) {
            if (getBackend(activeBackend).isPresent()) {
                return true;
            }
            LOG.warn("Configured active backend <{}> doesn't exist", activeBackend);
        }
        return false;
    }

    @Override
    public DataLakeConfig writeConfig(@NotNull DataLakeConfig config) {
        Objects.requireNonNull(config, "config cannot be null");

        DataLakeConfig oldConfig = getConfig();
        // An equal config short-circuits: nothing is validated, written or posted, so re-saving
        // the same config does not re-run the backend access checks.
        if (config.equals(oldConfig)) {
            LOG.debug("Config didn't change: {}", config);
            return config;
        }

        // we mustn't change active backend if there are archives
        if (StringUtils.isNotBlank(oldConfig.activeBackend()) && !oldConfig.activeBackend().equals(config.activeBackend())) {
            // Applies only when a non-blank old backend differs from the new one. The
            // IllegalStateException from checkIfBackendIsEmpty aborts before anything is written,
            // so the stored config stays as it was.
            checkIfBackendIsEmpty(oldConfig.activeBackend(), "Not able to switch active backend");
        }

        final DataLakeBackendUpdateEvent updateEvent;
        // A non-blank id must resolve to a stored backend that passes access validation. A blank
        // or null id turns Data Lake off and selects the disabled event instead.
        if (StringUtils.isNotBlank(config.activeBackend())) {
            final Optional<DataLakeBackendConfig> optionalBackend = getBackend(config.activeBackend());
            if (optionalBackend.isEmpty()) {
                throw new IllegalArgumentException("The backend cannot be found: " + config.activeBackend());
            }
            final DataLakeBackendSettingsDTO backendSettingsDTO = optionalBackend.get().settings();
            validateBackendAccess(backendSettingsDTO);
            updateEvent = optionalBackend.map(DataLakeBackendUpdateEvent::forBackend).get();
        } else {
            updateEvent = DataLakeBackendUpdateEvent.disabled();
        }

        // Reached only after every check above has passed; the event is posted after the write,
        // and any earlier exception leaves both untouched.
        clusterConfigService.write(config);
        clusterEventBus.post(updateEvent);

        return config;
    }

    /**
     * Tests connectivity, then asserts that the backend is assigned to this cluster's id or claims
     * it. A BackendAccessException from either step is rethrown as an IllegalArgumentException
     * that carries only its message.
     */
    private void validateBackendAccess(DataLakeBackendSettingsDTO backendSettingsDTO) {
        BackendAccessValidator validator = backendAccessValidatorFactory.create(backendSettingsDTO);

        try {
            validator.testAccess();
            ClusterId clusterId = clusterConfigService.get(ClusterId.class);
            validator.assertAssignmentOrClaimBackend(clusterId);
        } catch (BackendAccessException accessException) {
            throw new IllegalArgumentException(accessException.getMessage());
        }
    }

    /**
     * Releases this cluster's assignment on the backend; a BackendAccessException becomes an
     * IllegalStateException with a fixed message.
     */
    private void removeClusterAssignment(BackendAccessValidator validator) {
        try {
            validator.removeClusterAssignment(clusterConfigService.get(ClusterId.class));
        } catch (BackendAccessException e) {
            throw new IllegalStateException("Unable to remove the cluster assignment for this backend.");
        }
    }

    @Override
    public List<DataLakeBackendConfig> allBackends() {
        // The cursor stream is closed by try-with-resources once the list is built.
        try (var stream = MongoUtils.stream(collection.find())) {
            return stream.toList();
        }
    }

    @Override
    public DataLakeBackendConfig saveBackend(DataLakeBackendConfig newConfig) {
        // Access is validated before both insert and replace, so a backend whose access check
        // throws is never stored.
        validateBackendAccess(newConfig.settings());

        if (Objects.nonNull(newConfig.id())) {
            // A present id means replace. Only the currently active backend also posts an update
            // event, so listeners pick up its changed settings.
            if (newConfig.id().equals(getConfig().activeBackend())) {
                // backend is active, so an update event is posted
                collection.replaceOne(MongoUtils.idEq(newConfig.id()), newConfig);
                clusterEventBus.post(DataLakeBackendUpdateEvent.forBackend(newConfig));
            } else {
                collection.replaceOne(MongoUtils.idEq(newConfig.id()), newConfig);
            }
            return newConfig;
        } else {
            final InsertOneResult insertOneResult = collection.insertOne(newConfig);
            // The insert path returns a copy built with the id MongoDB generated, as a string.
            return newConfig.toBuilder().id(MongoUtils.insertedIdAsString(insertOneResult)).build();
        }

    }

    @Override
    public Optional<DataLakeBackendConfig> getBackend(String backendId) {
        return Optional.ofNullable(collection.find(MongoUtils.idEq(backendId)).first());
    }

    @Override
    public Optional<DataLakeBackendConfig> findBackendByTitle(String title) {
        // Titles are unique through the index, so at most one document can match.
        return Optional.ofNullable(collection.find(Filters.eq("title", title)).first());
    }

    @Override
    public Optional<DataLakeBackendConfig> deleteBackend(String backendId) {
        // Deletion is refused while data-bearing archives reference the backend. This check runs
        // before the assignment is removed, so a refused delete leaves the backend claimed.
        checkIfBackendIsEmpty(backendId, "Not able to delete backend");

        // remove cluster assignment for validator
        getBackend(backendId)
                .map(DataLakeBackendConfig::settings)
                .ifPresent(settings -> removeClusterAssignment(backendAccessValidatorFactory.create(settings)));

        // findOneAndDelete returns the removed document, or empty when no document matched the id.
        return Optional.ofNullable(collection.findOneAndDelete(MongoUtils.idEq(backendId)));
    }

    /**
     * Collects the distinct stream ids of data-bearing catalog entries for the backend and throws
     * if there are any. The message starts with errorReason and lists those streams' titles.
     * Example: entries for streams s1, s1 and s2 give the set {s1, s2} and one message naming both
     * titles.
     */
    private void checkIfBackendIsEmpty(String backendId, String errorReason) {
        Set<String> dataContainingCatalogs = getArchivesByBackend(backendId)
                .stream()
                .map(CatalogEntry::streamId)
                .collect(Collectors.toSet());
        if (!dataContainingCatalogs.isEmpty()) {
            Map<String, String> streamTitlesMap = streamService.loadStreamTitles(dataContainingCatalogs);
            Collection<String> streamTitles = streamTitlesMap.values();
            throw new IllegalStateException(f("%s. Please disable Data Lake and delete the complete archive for streams: %s",
                    errorReason, streamTitles));
        }
    }

    /**
     * An entry counts as data only if it has an Iceberg table identifier or a positive record
     * count; a null or zero count without an identifier is ignored. The catalog stream is closed
     * by try-with-resources.
     */
    private Set<CatalogEntry> getArchivesByBackend(String backendId) {
            try(var catalogEntryStream = catalogService.findByBackendId(backendId)) {
                return catalogEntryStream
                        .filter(catalogEntry -> {
                            final Long recordCount = catalogEntry.recordCount();
                            return catalogEntry.icebergTableIdentifier() != null || (recordCount != null && recordCount > 0);
                        })
                        .collect(Collectors.toSet());
            }
    }
}
