/*
 * Installs the index sets and streams that the requested packs of a stored bundle need, then
 * rotates the sets that already existed. installBundle holds a non-blocking lock for the whole run
 * and looks up the bundle record by version. It collects the required index ids of the requested
 * packs and passes each matching metadata index through installRequiredIndex. That step applies
 * the bundle's mapping update, reuses or creates an index set, and adds a stream if the set has
 * none. Sets that existed before the run are then cycled, each after a notification is built.
 */
package org.zennoren.plugins.illuminate.installation;

import com.google.common.annotations.VisibleForTesting;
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
import org.graylog2.storage.SearchVersion;
import org.graylog2.storage.providers.ElasticsearchVersionProvider;
import org.graylog2.streams.StreamImpl;
import org.graylog2.streams.StreamService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.mongojack.DBQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static org.graylog2.shared.utilities.StringUtils.f;

public class BundleInstaller {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final BundleDao bundleDao;
    private final BundleContentResolver bundleContentResolver;
    /**
     * Guards installBundle. It is taken with tryLock, so a concurrent request is rejected instead
     * of waiting, and it is released in installBundle's finally block.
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
    public BundleInstaller(
            BundleDao bundleDao,
            BundleContentResolver bundleContentResolver,
            IndicesAdapter indicesAdapter,
            ServerStatus serverStatus,
            IndexSetService indexSetService,
            MongoIndexSet.Factory mongoIndexSetFactory,
            IndexSetValidator indexSetValidator,
            StreamService streamService,
            BundleElasticsearchFileContentReader bundleElasticsearchFileContentReader,
            ElasticsearchVersionProvider elasticsearchVersionProvider,
            NotificationService notificationService
    ) {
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
     * Runs the whole installation under the lock. An already-running error is thrown as is; every
     * other failure, a missing bundle version included, comes out wrapped as an unhandled
     * installation error.
     */
    public void installBundle(InstallationRequest request) {
        // The throw sits outside the try on purpose: when tryLock fails this thread does not own
        // the lock, and the finally block's unlock would then throw IllegalMonitorStateException.
        if (!tryToLock()) {
            logger.warn("There is an already running installation, it has to finish first! Request: {}", request);
            throw BundleInstallationException.alreadyRunning();
        }

        try {
            logger.debug("Received installation request: {}", request.toString());

            final String bundleVersionToInstall = request.getBundleVersion();

            logger.debug("Querying a bundle record from the database");
            final BundleRecord targetBundle = bundleDao.readOneByVersion(bundleVersionToInstall)
                    .orElseThrow(() -> BundleInstallationException.bundleNotFound(request.getBundleVersion()));

            logger.debug("The bundle record has been found in the database: {}", targetBundle);

            logger.debug("Reading the bundle content...");
            final BundleContent bundleContent = bundleContentResolver.getBundleContent(targetBundle.version());

            logger.debug("The bundle content has been found and read.");

            logger.info("Installing required indices in Elasticsearch...");
            // Union of required index ids over only the packs whose id is in the request;
            // requested ids the bundle lacks are ignored. Example: pack A needs {x, y}, pack B
            // needs {y}, request {A, B} gives {x, y}, so y is installed once. An empty request
            // installs and rotates nothing.
            final Set<String> requiredIndexIds = targetBundle.packs()
                    .stream()
                    .filter(p -> request.getPackIds().contains(p.packId()))
                    .flatMap(p -> p.requiredIndices().stream())
                    .collect(toSet());

            // Indices are installed one after another. The first one that fails aborts the
            // installation, and indices installed before it stay in place.
            final List<IndexSetWithMetadata> installedIndexSets = bundleContent.readMetadata()
                    .findIndices(requiredIndexIds)
                    .stream()
                    .map(idx -> installRequiredIndex(idx, bundleContent, targetBundle))
                    .collect(toList());

            logger.info("Successfully finished installing required indices in Elasticsearch.");

            final Set<String> newIndexSetConfigIds = installedIndexSets.stream()
                    .filter(IndexSetWithMetadata::isNewlyCreated)
                    .map(is -> is.getIndexSet().getConfig().id())
                    .collect(Collectors.toSet());

            // Keeps only sets that existed before this run. The id check also drops a set created
            // earlier in the same run that a later index with the same prefix found and reported
            // as existing.
            final Set<IndexSet> indexSetsRequiringRotation = installedIndexSets.stream()
                    .filter(ism -> ism.isNotNewlyCreated() && !newIndexSetConfigIds.contains(ism.getIndexSet().getConfig().id()))
                    .map(IndexSetWithMetadata::getIndexSet)
                    .collect(toSet());

            logger.info("Rotating indices for all {} non-new index sets...", indexSetsRequiringRotation.size());

            // For each set, a notification with its title and prefix goes to publishIfFirst before
            // cycle() rotates it. A failing cycle stops the loop, and the remaining sets are not
            // rotated.
            indexSetsRequiringRotation.forEach(indexSet -> {
                final Notification notification = notificationService.buildNow()
                        .addType(Notification.Type.GENERIC)
                        .addSeverity(Notification.Severity.NORMAL)
                        .addDetail("title", "Index rotation")
                        .addDetail("description", f("Rotating indices for index set '%s', index prefix: '%s'", indexSet.getConfig().title(), indexSet.getIndexPrefix()));
                notificationService.publishIfFirst(notification);
                indexSet.cycle();
            });

            logger.info("All the required index sets have been successfully rotated.");
        } catch (Exception e) {
            throw BundleInstallationException.unhandled(e);
        } finally {
            // Reached only after a successful tryLock, because the failing path throws before the
            // try.
            activationLock.unlock();
        }
    }

    @VisibleForTesting
    boolean tryToLock() {
        // Never blocks; it returns false at once if another installation holds the lock.
        return activationLock.tryLock();
    }

    @VisibleForTesting
    IndexSetWithMetadata installRequiredIndex(BundleMetadata.Index index, BundleContent bundleContent, BundleRecord bundleRecord) {
        logger.info("Installing index '{}'", index);

        installIndexUpdate(index, bundleContent, bundleRecord);

        final IndexSetWithMetadata indexSetWithMetadata = getExistingOrCreateNewIndexSet(index);

        installStream(index, indexSetWithMetadata.getIndexSet());

        logger.info("The index with id '{}' has been successfully installed", index.id());

        return indexSetWithMetadata;
    }

    /**
     * Applies a bundle-provided mapping update at most once per bundle version and file name; the
     * executed mark lives in the bundle record through the DAO.
     */
    private void installIndexUpdate(BundleMetadata.Index index, BundleContent bundleContent, BundleRecord bundleRecord) {
        final String updateFileName = index.indexUpdateFile();
        // This uses the prefix lower-cased like the index set prefix, for example "gl_web" becomes the pattern
        // "gl_web*", and it covers every index of the set.
        final String updateFilter = index.indexSetPrefix().toLowerCase() + "*";
        // The search version picks which variant of the update file is read.
        final SearchVersion esVersion = elasticsearchVersionProvider.get();

        // A null file name means this index has no update; nothing is recorded, so the check
        // simply repeats on later runs.
        if (updateFileName == null) {
            logger.warn("Skipping index update execution for an index with id '{}'. No file specified.", index.id());
            return;
        }

        if (bundleRecord.indexUpdateAlreadyExecuted(updateFileName)) {
            logger.info("Skipping index update execution for an index with id '{}'. Already executed.", index.id());
            return;
        }

        try {
            logger.info("Executing index updates from file '{}', update filter: '{}'. ES version: {}", updateFileName, updateFilter, esVersion);

            final BundleFile updateFile = bundleContent.readIndexUpdate(esVersion, updateFileName);
            // The parsed file content is applied as a mapping update for the message type to every
            // index matching the wildcard filter.
            final Map<String, Object> updateFileContent = bundleElasticsearchFileContentReader.read(updateFile.data());
            indicesAdapter.updateIndexMapping(updateFilter, "message", updateFileContent);
            // Marked only after the update succeeded, so a failed update is attempted again on the
            // next installation.
            bundleDao.markIndexUpdateAsExecuted(bundleRecord.version(), updateFileName);

            logger.info("Execution of the index updates have been successful");
        } catch (ElasticsearchException e) {
            // A missing index counts whether it arrives as the dedicated exception type or only as
            // that error text. The update is then marked executed anyway, so it is not re-applied
            // later; indices created afterwards depend on the template file instead.
            if (e instanceof IndexNotFoundException || e.getMessage().contains("index_not_found_exception")) {
                logger.warn("Skipping update for index [{}/{}], because index set does not exist yet. This is normal for a new Illuminate installation, " +
                                "but if you are upgrading, make sure that the requested updates are reflected in the index template file, " +
                                "so that they are picked up during the following index creation. Error message: {}",
                        index.indexSetTitle(), index.indexSetPrefix(), e.getMessage());
                bundleDao.markIndexUpdateAsExecuted(bundleRecord.version(), updateFileName);
            } else {
                // Any other search error propagates without marking, leaving the update pending.
                throw e;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * The boolean in the result is false for a set found by prefix and true for one created here,
     * and installBundle uses it to decide which sets to rotate.
     */
    private IndexSetWithMetadata getExistingOrCreateNewIndexSet(BundleMetadata.Index index) {
        // The index prefix is always lower-cased
        final String indexPrefix = index.indexSetPrefix().toLowerCase();
        logger.info("Setting up an index set. Prefix: {}, title: {}, description: {}", indexPrefix, index.indexSetTitle(), index.indexSetDescription());

        return getIndexSetConfig(indexPrefix)
                .map(mongoIndexSetFactory::create)
                .map(IndexSet.class::cast)
                .map(is -> new IndexSetWithMetadata(is, false))
                .orElseGet(() -> new IndexSetWithMetadata(createNewIndexSet(index, indexPrefix), true));
    }

    private IndexSet createNewIndexSet(BundleMetadata.Index index, String indexPrefix) {
        logger.info("Creating a new index set. Request: {}", index);

        // Fixed defaults for every new set: 4 shards, 0 replicas, time-based rotation with default
        // settings, deletion retention created with 90, and a keyword analyzer. The template name
        // is derived from the prefix, so "gl_web" becomes "gl_web-template".
        final IndexSetConfig indexSetConfig = IndexSetConfig.builder()
                .title(index.indexSetTitle())
                .description(index.indexSetDescription())
                .indexTemplateType(IlluminateIndexTemplateProvider.ILLUMINATE_INDEX_TEMPLATE_TYPE)
                .indexTemplateName(indexPrefix + "-template")
                .isWritable(true)
                .isRegular(true)
                .indexPrefix(indexPrefix)
                .shards(4)
                .replicas(0)
                .rotationStrategyClass(TimeBasedRotationStrategy.class.getCanonicalName())
                .rotationStrategy(TimeBasedRotationStrategyConfig.builder().build())
                .retentionStrategyClass(DeletionRetentionStrategy.class.getCanonicalName())
                .retentionStrategy(DeletionRetentionStrategyConfig.create(90))
                .creationDate(ZonedDateTime.now(ZoneOffset.UTC))
                .indexAnalyzer("keyword")
                .indexOptimizationDisabled(false)
                .indexOptimizationMaxNumSegments(1)
                .fieldTypeRefreshInterval(Duration.standardSeconds(30))
                .build();

        try {
            // Validation runs before save, so an invalid config is never persisted; the thrown
            // violation is then wrapped again by the catch below.
            indexSetValidator.validate(indexSetConfig).ifPresent(violation -> {
                throw new RuntimeException("Invalid index set config! Cause: " + violation.message());
            });

            // The factory is given the saved config, which carries the id assigned on save, and
            // setUp runs only once that config is stored.
            final IndexSetConfig savedIndexSet = indexSetService.save(indexSetConfig);
            final IndexSet newIndexSet = mongoIndexSetFactory.create(savedIndexSet);
            newIndexSet.setUp();

            logger.info("Successfully created the index set: {}", newIndexSet);

            return newIndexSet;
        } catch (Exception e) {
            final String msg = f("Couldn't create an index-set - <%s/%s>", index.indexSetTitle(), index.indexSetPrefix());
            logger.error(msg, e);
            // The log line names the title and prefix, but the rethrown exception carries only the
            // cause's message.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private void installStream(BundleMetadata.Index index, IndexSet indexSet) {
        // A stream is created only when no stream at all points at this set, so reinstalling, or
        // two indices sharing one set, never adds a second stream.
        if (streamService.loadAllWithIndexSet(indexSet.getConfig().id()).isEmpty()) {
            createStream(index, indexSet);
        }
    }

    private void createStream(BundleMetadata.Index index, IndexSet indexSet) {
        logger.info("Creating a new stream. Request: {}, index set config id: {}", index, indexSet.getConfig().id());

        try {
            // The stream is assembled from a field map in stored form: enabled, created by the
            // admin user id, with the default matching type, and removing its matches from the
            // default stream.
            final Map<String, Object> fields = ImmutableMap.<String, Object>builder()
                    .put("title", index.streamTitle())
                    .put("description", index.streamDescription())
                    .put("disabled", false)
                    .put("created_at", DateTime.now(DateTimeZone.UTC))
                    .put("creator_user_id", "admin")
                    .put("matching_type", Stream.MatchingType.DEFAULT.name())
                    .put("remove_matches_from_default_stream", true)
                    .put("index_set_id", Objects.requireNonNull(indexSet.getConfig().id(), "index set ID cannot be null"))
                    .put("is_default_stream", false) // don't allow adding a new default stream
                    .build();

            // A fresh ObjectId gives the stream its identity before it is saved.
            final Stream stream = new StreamImpl(new ObjectId(), fields, Collections.emptyList(), Collections.emptySet(), indexSet);

            streamService.save(stream);

            logger.info("Successfully created the stream: <{}/{}>", stream.getId(), stream.getTitle());
        } catch (Exception e) {
            final String message = f("Couldn't create a stream <%s/%s>!", index.streamTitle(), index.streamDescription());
            logger.error(message, e);
            // Wrapping with the stream's title aborts installRequiredIndex for this index.
            throw new RuntimeException(message, e);
        }
    }

    private Optional<IndexSetConfig> getIndexSetConfig(String indexPrefix) {
        // Matches exactly one prefix, and accepts a template type equal to this plugin's type or
        // absent and a regular flag that is true or absent.
        final DBQuery.Query query = DBQuery.and(
                DBQuery.or(
                        DBQuery.is("index_template_type", Optional.of(IlluminateIndexTemplateProvider.ILLUMINATE_INDEX_TEMPLATE_TYPE)),
                        DBQuery.is("index_template_type", Optional.empty())
                ),
                DBQuery.is("index_prefix", indexPrefix),
                DBQuery.or(
                        DBQuery.is("regular", Optional.of(true)),
                        DBQuery.is("regular", Optional.empty())
                )
        );

        final Optional<IndexSetConfig> indexSetConfig = indexSetService.findOne(query);

        // Automatic migration: an existing index set without a template type gets the illuminate_content type.
        if (indexSetConfig.isPresent()) {
            final boolean templateTypeNotSet = !indexSetConfig.get().indexTemplateType().isPresent();
            if (templateTypeNotSet) {
                logger.info("Previous Illuminate index template found [{}/{}]. Setting new [{}] type.", indexSetConfig.get().title(), indexSetConfig.get().indexPrefix(), IlluminateIndexTemplateProvider.ILLUMINATE_INDEX_TEMPLATE_TYPE);
                // Besides setting the template type, this also forces regular to true. The saved
                // copy is returned, so callers work with the persisted config.
                final IndexSetConfig updatedIndexSetConfig = indexSetConfig.get().toBuilder()
                        .indexTemplateType(IlluminateIndexTemplateProvider.ILLUMINATE_INDEX_TEMPLATE_TYPE)
                        .isRegular(true)
                        .build();
                return Optional.of(indexSetService.save(updatedIndexSetConfig));
            }
        }

        return indexSetConfig;
    }

    /**
     * Value holder for one installation call. packIds is kept by reference and used only in
     * contains checks, so it has to be non-null for installBundle to get past the pack filter.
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
            // Used in installBundle's log lines.
            return MoreObjects.toStringHelper(this)
                    .add("bundleVersion", bundleVersion)
                    .add("packIds", packIds)
                    .toString();
        }
    }

    /**
     * Pairs an index set with whether this installation run created it.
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
