/*
 * Installs the chosen packs of a stored bundle version into the index backend. For each index
 * those packs require, it applies a pending mapping update from the bundle, finds or creates an
 * index set with the index's lower-cased prefix, and makes sure a stream writes to that set.
 * installBundle runs these steps in order under a non-blocking lock, so only one installation
 * proceeds at a time. Index sets that already existed are then cycled, and a notification is
 * published for each; sets created by this run are not cycled. Executed update files are recorded
 * per bundle version, so each runs once.
 */
package org.zennoren.plugins.illuminate.installation;

import com.github.zafarkhaja.semver.Version;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.bson.types.ObjectId;
import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleContentResolver;
import org.zennoren.plugins.illuminate.bundle.content.BundleFile;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.bundle.dao.BundleDao;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.graylog2.indexer.ElasticsearchException;
import org.graylog2.indexer.IndexNotFoundException;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.IndexSetValidator;
import org.graylog2.indexer.MongoIndexSet;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.indexer.indices.IndicesAdapter;
import org.graylog2.indexer.retention.strategies.DeletionRetentionStrategy;
import org.graylog2.indexer.retention.strategies.DeletionRetentionStrategyConfig;
import org.graylog2.indexer.rotation.strategies.TimeBasedRotationStrategy;
import org.graylog2.indexer.rotation.strategies.TimeBasedRotationStrategyConfig;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.storage.providers.ElasticsearchVersionProvider;
import org.graylog2.streams.StreamImpl;
import org.graylog2.streams.StreamService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.mongojack.DBQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleInstaller {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final BundleDao bundleDao;
    private final BundleContentResolver bundleContentResolver;
    /**
     * tryLock rather than lock, so a second concurrent request fails at once with alreadyRunning
     * instead of waiting for the first to finish.
     */
    private final ReentrantLock activationLock = new ReentrantLock();

    private final IndicesAdapter indicesAdapter;
    private final IndexSetService indexSetService;
    private final MongoIndexSet.Factory mongoIndexSetFactory;
    private final IndexSetValidator indexSetValidator;
    private final StreamService streamService;
    private final BundleElasticsearchFileContentReader bundleElasticsearchFileContentReader;
    private final ElasticsearchVersionProvider elasticsearchVersionProvider;
    private final NotificationService notificationService;

    @Inject
    public BundleInstaller(BundleDao bundleDao,
                           BundleContentResolver bundleContentResolver,
                           IndicesAdapter indicesAdapter,
                           ServerStatus serverStatus,
                           IndexSetService indexSetService, MongoIndexSet.Factory mongoIndexSetFactory,
                           IndexSetValidator indexSetValidator,
                           StreamService streamService,
                           BundleElasticsearchFileContentReader bundleElasticsearchFileContentReader,
                           ElasticsearchVersionProvider elasticsearchVersionProvider,
                           NotificationService notificationService) {
        this.bundleDao = bundleDao;
        this.bundleContentResolver = bundleContentResolver;
        this.indicesAdapter = indicesAdapter;
        this.indexSetService = indexSetService;
        this.mongoIndexSetFactory = mongoIndexSetFactory;
        this.indexSetValidator = indexSetValidator;
        this.streamService = streamService;
        this.bundleElasticsearchFileContentReader = bundleElasticsearchFileContentReader;
        this.elasticsearchVersionProvider = elasticsearchVersionProvider;
        this.notificationService = notificationService;
    }

    /**
     * Every failure after the lock is taken, including a missing bundle record, leaves as a
     * BundleInstallationException from unhandled, and the lock is always released in finally.
     */
    public void installBundle(InstallationRequest request) {
        // The rejection is thrown before the try block, so the finally clause never unlocks a lock
        // this thread does not hold.
        if (!activationLock.tryLock()) {
            logger.warn("There is an already running installation, it has to finish first! Request: {}", request);
            throw BundleInstallationException.alreadyRunning();
        }

        try {
            logger.debug("Received installation request: {}", request.toString());

            String bundleVersionToInstall = request.getBundleVersion();

            logger.debug("Querying a bundle record from the database");
            final BundleRecord targetBundle = bundleDao.readOneByVersion(bundleVersionToInstall)
                    .orElseThrow(() -> BundleInstallationException.bundleNotFound(request.getBundleVersion()));
            logger.debug("The bundle record has been found in the database: {}", targetBundle);

            logger.debug("Reading the bundle content...");
            final BundleContent bundleContent = bundleContentResolver.getBundleContent(targetBundle.version());
            logger.debug("The bundle content has been found and read.");

            logger.info("Installing required indices in Elasticsearch...");
            // Union of required indices over the requested packs only; for example, pack A needing
            // {x, y} and pack B needing {y, z} with request {A, B} give {x, y, z}. If no requested
            // pack matches, the set is empty, and nothing is installed or cycled.
            final Set<String> requiredIndexIds = targetBundle.packs().stream()
                    .filter(p -> request.getPackIds().contains(p.packId()))
                    .flatMap(p -> p.requiredIndices().stream())
                    .collect(Collectors.toSet());

            // Indices are installed one after another; a failure stops the rest, while indices
            // already installed stay in place.
            List<IndexSetWithMetadata> installedIndexSets = bundleContent.readMetadata().findIndices(requiredIndexIds).stream()
                    .map(idx -> installRequiredIndex(idx, bundleContent, targetBundle))
                    .collect(Collectors.toList());

            logger.info("Successfully finished installing required indices in Elasticsearch.");

            Set<String> newIndexSetConfigIds = installedIndexSets.stream()
                    .filter(IndexSetWithMetadata::isNewlyCreated)
                    .map(is -> is.getIndexSet().getConfig().id())
                    .collect(Collectors.toSet());

            // The id check covers two metadata indices sharing a prefix. The first creates the set
            // and is marked new; the second finds that set and is marked not new. Excluding ids in
            // newIndexSetConfigIds keeps that set from being cycled.
            Set<IndexSet> indexSetsRequiringRotation = installedIndexSets.stream()
                    .filter(ism -> ism.isNotNewlyCreated() && !newIndexSetConfigIds.contains(ism.getIndexSet().getConfig().id()))
                    .map(IndexSetWithMetadata::getIndexSet)
                    .collect(Collectors.toSet());

            logger.info("Rotating indices for all {} non-new index sets...", indexSetsRequiringRotation.size());
            indexSetsRequiringRotation.forEach(indexSet -> {
                final Notification notification = notificationService.buildNow()
                        .addType(Notification.Type.GENERIC)
                        .addSeverity(Notification.Severity.NORMAL)
                        .addDetail("title", "Index rotation")
                        .addDetail("description", StringUtils.f("Rotating indices for index set '%s', index prefix: '%s'",
                                indexSet.getConfig().title(), indexSet.getIndexPrefix()));
                notificationService.publishIfFirst(notification);
                // Cycling starts a new write index for a set that existed before this
                // installation.
                indexSet.cycle();
            });
            logger.info("All the required index sets have been successfully rotated.");
        } catch (Exception e) {
            throw BundleInstallationException.unhandled(e);
        } finally {
            activationLock.unlock();
        }
    }

    /**
     * Order matters: the mapping update runs against existing indices first, then the index set is
     * resolved, and only then the stream, which needs the set's config id.
     */
    private IndexSetWithMetadata installRequiredIndex(BundleMetadata.Index index, BundleContent bundleContent,
                                                      BundleRecord bundleRecord) {
        logger.info("Installing index '{}'", index);

        installIndexUpdate(index, bundleContent, bundleRecord);
        IndexSetWithMetadata indexSetWithMetadata = getExistingOrCreateNewIndexSet(index);
        installStream(index, indexSetWithMetadata.getIndexSet());

        logger.info("The index with id '{}' has been successfully installed", index.id());

        return indexSetWithMetadata;
    }

    /**
     * The filter is the lower-cased prefix plus "*", so prefix "Illuminate_FW" gives
     * "illuminate_fw*", covering every index of that set. The update file is chosen by the
     * backend's major version, and the mapping is applied to the "message" type.
     */
    private void installIndexUpdate(BundleMetadata.Index index, BundleContent bundleContent, BundleRecord bundleRecord) {
        String updateFileName = index.indexUpdateFile();
        String updateFilter = index.indexSetPrefix().toLowerCase() + "*";
        Version esVersion = elasticsearchVersionProvider.get().getVersion();

        if (updateFileName == null) {
            logger.warn("Skipping index update execution for an index with id '{}'. No file specified.", index.id());
            return;
        }

        // Each update file runs at most once per bundle version, as recorded through
        // markIndexUpdateAsExecuted.
        if (bundleRecord.indexUpdateAlreadyExecuted(updateFileName)) {
            logger.info("Skipping index update execution for an index with id '{}'. Already executed.", index.id());
            return;
        }

        try {
            logger.info("Executing index updates from file '{}', update filter: '{}'. ES version: {}",
                    updateFileName, updateFilter, esVersion);
            final BundleFile updateFile = bundleContent.readIndexUpdate(esVersion.getMajorVersion(), updateFileName);
            Map<String, Object> updateFileContent = bundleElasticsearchFileContentReader.read(updateFile.data());
            indicesAdapter.updateIndexMapping(updateFilter, "message", updateFileContent);
            // Marked only after the mapping call succeeds, so a failed update is retried on the
            // next installation of this version.
            bundleDao.markIndexUpdateAsExecuted(bundleRecord.version(), updateFileName);
            logger.info("Execution of the index updates have been successful");
        } catch (ElasticsearchException e) {
            // A missing index is detected either by exception type or by the error message; the update is then
            // marked as executed and expected to come from the index template on the next index creation.
            if (e instanceof IndexNotFoundException || e.getMessage().contains("index_not_found_exception")) {
                logger.warn("Index update failed due to missing index. Make sure that the requested updates are reflected " +
                        "in the index template file, so that they are picked up during the following index creation. Error " +
                        "message: {}", e.getMessage());
                // With no matching index, the update is still recorded as executed; the next index
                // created from the template is expected to carry those mappings.
                bundleDao.markIndexUpdateAsExecuted(bundleRecord.version(), updateFileName);
            } else {
                throw e;
            }
        } catch (Exception e) {
            // Other failures propagate unchanged and are wrapped by installBundle.
            throw e;
        }
    }

    /**
     * The lower-cased prefix is used both for lookup and for creation, so metadata that differs
     * only in case resolves to one index set. A found config yields a set flagged not new;
     * otherwise a set is created and flagged new.
     */
    private IndexSetWithMetadata getExistingOrCreateNewIndexSet(BundleMetadata.Index index) {
        final String indexPrefix = index.indexSetPrefix().toLowerCase();

        logger.info("Setting up an index set. Prefix: {}, title: {}, description: {}", indexPrefix, index.indexSetTitle(), index.indexSetDescription());

        return getIndexSetConfig(indexPrefix)
                .map(mongoIndexSetFactory::create)
                .map(IndexSet.class::cast)
                .map(is -> new IndexSetWithMetadata(is, false))
                .orElseGet(() -> new IndexSetWithMetadata(createNewIndexSet(index, indexPrefix), true));
    }

    /**
     * New sets get fixed settings: 4 shards, no replicas, daily time-based rotation, and deletion
     * retention of 90 indices, which at one index per day keeps about 90 days. The template name
     * is the prefix plus "-template".
     */
    private IndexSet createNewIndexSet(BundleMetadata.Index index, String indexPrefix) {
        logger.info("Creating a new index set. Request: {}", index);

        IndexSetConfig indexSetConfig = IndexSetConfig.builder()
                .title(index.indexSetTitle())
                .description(index.indexSetDescription())
                .indexTemplateType("illuminate_content")
                .indexTemplateName(indexPrefix + "-template")
                .isWritable(true)
                .isRegular(true)
                .indexPrefix(indexPrefix)
                .shards(4)
                .replicas(0)
                .rotationStrategyClass(TimeBasedRotationStrategy.class.getCanonicalName())
                .rotationStrategy(TimeBasedRotationStrategyConfig.create(Period.days(1)))
                .retentionStrategyClass(DeletionRetentionStrategy.class.getCanonicalName())
                .retentionStrategy(DeletionRetentionStrategyConfig.create(90))
                .creationDate(ZonedDateTime.now(ZoneOffset.UTC))
                .indexAnalyzer("keyword")
                .indexOptimizationDisabled(false)
                .indexOptimizationMaxNumSegments(1)
                .fieldTypeRefreshInterval(Duration.standardSeconds(30))
                .build();

        try {
            // A validation violation is thrown inside the try, so it is logged and rewrapped the
            // same way as a save failure.
            indexSetValidator.validate(indexSetConfig).ifPresent(violation -> {
                throw new RuntimeException("Invalid index set config! Cause: " + violation.message());
            });

            final IndexSetConfig savedIndexSet = indexSetService.save(indexSetConfig);
            final IndexSet newIndexSet = mongoIndexSetFactory.create(savedIndexSet);
            // setUp runs only after the config is saved, on the set built from the saved config
            // rather than the unsaved builder output.
            newIndexSet.setUp();

            logger.info("Successfully created the index set: {}", newIndexSet);

            return newIndexSet;
        } catch (Exception e) {
            String message = StringUtils.f("Couldn't create an index-set - <%s/%s>", index.indexSetTitle(), index.indexSetPrefix());
            logger.error(message, e);
            // The original message is kept as the new exception's message; the title and prefix
            // appear only in the log line.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * A stream is created only when no stream at all uses this index set. Any existing stream,
     * including one created elsewhere, counts, so repeated installations do not add duplicates.
     */
    private void installStream(BundleMetadata.Index index, IndexSet indexSet) {
        if (streamService.loadAllWithIndexSet(indexSet.getConfig().id()).isEmpty()) {
            createStream(index, indexSet);
        }
    }

    /**
     * The stream is saved with no rules and no outputs, DEFAULT matching, removal of matches from
     * the default stream, and creator "admin".
     */
    private void createStream(BundleMetadata.Index index, IndexSet indexSet) {
        logger.info("Creating a new stream. Request: {}, index set config id: {}", index, indexSet.getConfig().id());
        try {
            final Map<String, Object> fields = ImmutableMap.<String, Object>builder()
                    .put("title", index.streamTitle())
                    .put("description", index.streamDescription())
                    .put("disabled", false)
                    .put("created_at", DateTime.now(DateTimeZone.UTC))
                    .put("creator_user_id", "admin")
                    .put("matching_type", Stream.MatchingType.DEFAULT.name())
                    .put("remove_matches_from_default_stream", true)
                    .put("index_set_id", Objects.requireNonNull(indexSet.getConfig().id(), "index set ID cannot be null"))
                    .put("is_default_stream", false)
                    .build();

            final Stream stream = new StreamImpl(new ObjectId(), fields, Collections.emptyList(), Collections.emptySet(), indexSet);
            streamService.save(stream);
            logger.info("Successfully created the stream: <{}/{}>", stream.getId(), stream.getTitle());
        } catch (Exception e) {
            String message = StringUtils.f("Couldn't create a stream <%s/%s>!", index.streamTitle(), index.streamDescription());
            logger.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Matches the prefix only among sets whose template type is "illuminate_content" or unset. A
     * set with the same prefix but another template type is not found, so
     * getExistingOrCreateNewIndexSet creates a new set.
     */
    private Optional<IndexSetConfig> getIndexSetConfig(String indexPrefix) {
        final DBQuery.Query query = DBQuery.and(DBQuery.or(
                DBQuery.is("index_template_type", Optional.of("illuminate_content")),
                DBQuery.is("index_template_type", Optional.empty())
        ), DBQuery.is("index_prefix", indexPrefix));

        final Optional<IndexSetConfig> indexSetConfig = indexSetService.findOne(query);

        if (indexSetConfig.isPresent()) {
            // A set found without a template type is given "illuminate_content" and saved, and the
            // saved config is returned in place of the one read.
            boolean templateTypeNotSet = !indexSetConfig.get().indexTemplateType().isPresent();
            if (templateTypeNotSet) {
                logger.info("Previous Illuminate index template found [{}/{}]. Setting new [{}] type.", indexSetConfig.get().title(), indexSetConfig.get().indexPrefix(), "illuminate_content");

                IndexSetConfig indexSetConfigWithType = indexSetConfig.get()
                        .toBuilder()
                        .indexTemplateType("illuminate_content")
                        .build();

                return Optional.of(indexSetService.save(indexSetConfigWithType));
            }
        }

        return indexSetConfig;
    }

    /**
     * The bundle version selects the stored bundle record, and packIds selects which of its packs
     * contribute required indices.
     */
    public static class InstallationRequest {
        private final String bundleVersion;
        private final Set<String> packIds;

        public InstallationRequest(String bundleVersion, Set<String> packIds) {
            this.bundleVersion = bundleVersion;
            this.packIds = packIds;
        }

        public String getBundleVersion() {
            return bundleVersion;
        }

        public Set<String> getPackIds() {
            return packIds;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("bundleVersion", bundleVersion)
                    .add("packIds", packIds)
                    .toString();
        }
    }

    /**
     * Pairs an index set with whether this installation created it; installBundle uses the flag to
     * decide which sets to cycle.
     */
    private static class IndexSetWithMetadata {
        private final IndexSet indexSet;
        private final boolean isNewlyCreated;

        public IndexSetWithMetadata(IndexSet indexSet, boolean isNewlyCreated) {
            this.indexSet = indexSet;
            this.isNewlyCreated = isNewlyCreated;
        }

        public IndexSet getIndexSet() {
            return indexSet;
        }

        public boolean isNewlyCreated() {
            return isNewlyCreated;
        }

        public boolean isNotNewlyCreated() {
            return !isNewlyCreated();
        }
    }
}
