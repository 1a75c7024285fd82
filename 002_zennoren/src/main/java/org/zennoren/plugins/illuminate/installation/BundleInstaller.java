/*
 * Installs a stored bundle version: it loads the bundle record and content, sets up index sets and
 * streams for the chosen processing packs, and applies each index mapping update file once. It
 * then rotates the index sets that already existed, installs lookup entities and installs
 * spotlight content packs. installBundle runs these steps in that order and records progress on
 * the request's status. The other public methods reuse parts of this flow for enabling packs,
 * disabling packs and moving lookup entities to a new bundle. Index sets are matched by lowercased
 * prefix and created only when none match. Streams are matched by title or by the index set they
 * are bound to, and a null stream id means a new stream is created.
 */
package org.zennoren.plugins.illuminate.installation;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.illuminate.bundle.BundleOperationException;
import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleContentResolver;
import org.zennoren.plugins.illuminate.bundle.content.BundleFile;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.bundle.dao.ProcessingPackRecord;
import org.zennoren.plugins.illuminate.bundle.dao.SpotlightPackRecord;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallationStatus;
import org.zennoren.plugins.illuminate.installation.status.InstallTask;
import org.zennoren.plugins.illuminate.lookup.DuplicateEntityException;
import org.zennoren.plugins.illuminate.lookup.LookupEntityService;
import org.zennoren.security.Capability;
import org.zennoren.security.DBGrantService;
import org.zennoren.security.shares.EntityShareRequest;
import org.zennoren.security.shares.EntitySharesService;
import org.graylog2.contentpacks.model.ContentPackInstallation;
import org.graylog2.contentpacks.model.ContentPackV1;
import org.graylog2.contentpacks.model.constraints.Constraint;
import org.graylog2.indexer.ElasticsearchException;
import org.graylog2.indexer.IndexNotFoundException;
import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetConfigFactory;
import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.indexer.indexset.MongoIndexSet;
import org.graylog2.indexer.indexset.validation.IndexSetValidator;
import org.graylog2.indexer.indices.IndicesAdapter;
import org.graylog2.plugin.database.users.User;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.storage.SearchVersion;
import org.graylog2.storage.providers.ElasticsearchVersionProvider;
import org.graylog2.streams.StreamImpl;
import org.graylog2.streams.StreamService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleInstaller {
    /**
     * Uses getClass(), so a subclass logs under its own name.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final BundleService bundleService;
    private final BundleContentResolver bundleContentResolver;
    private final IndicesAdapter indicesAdapter;
    private final IndexSetService indexSetService;
    private final MongoIndexSet.Factory mongoIndexSetFactory;
    private final IndexSetValidator indexSetValidator;
    private final StreamService streamService;
    private final BundleElasticsearchFileContentReader bundleElasticsearchFileContentReader;
    private final ElasticsearchVersionProvider elasticsearchVersionProvider;
    private final IlluminateContentPackInstaller contentPackInstaller;
    private final LookupEntityService lookupEntityService;
    private final IndexSetConfigFactory indexSetConfigFactory;
    private final EntitySharesService entitySharesService;
    private final DBGrantService dbGrantService;

    @Inject
    public BundleInstaller(BundleService bundleService,
                           BundleContentResolver bundleContentResolver,
                           IndicesAdapter indicesAdapter,
                           IndexSetService indexSetService,
                           MongoIndexSet.Factory mongoIndexSetFactory,
                           IndexSetValidator indexSetValidator,
                           StreamService streamService,
                           BundleElasticsearchFileContentReader bundleElasticsearchFileContentReader,
                           ElasticsearchVersionProvider elasticsearchVersionProvider,
                           IlluminateContentPackInstaller contentPackInstaller,
                           LookupEntityService lookupEntityService,
                           IndexSetConfigFactory indexSetConfigFactory,
                           EntitySharesService entitySharesService,
                           DBGrantService dbGrantService) {
        this.bundleService = bundleService;
        this.bundleContentResolver = bundleContentResolver;
        this.indicesAdapter = indicesAdapter;
        this.indexSetService = indexSetService;
        this.mongoIndexSetFactory = mongoIndexSetFactory;
        this.indexSetValidator = indexSetValidator;
        this.streamService = streamService;
        this.bundleElasticsearchFileContentReader = bundleElasticsearchFileContentReader;
        this.elasticsearchVersionProvider = elasticsearchVersionProvider;
        this.contentPackInstaller = contentPackInstaller;
        this.lookupEntityService = lookupEntityService;
        this.indexSetConfigFactory = indexSetConfigFactory;
        this.entitySharesService = entitySharesService;
        this.dbGrantService = dbGrantService;
    }

    /**
     * Runs a full install in a fixed order: indices with their streams, rotation of reused index
     * sets, lookup entities, then spotlight packs. Each status step is marked started before its
     * work and completed after it, so a failure leaves the current step started without a
     * completion. Any exception becomes a BundleInstallationException unless it is a
     * SpotlightPackInstallationException.
     */
    public void installBundle(InstallationRequest request) {
        try {
            logger.debug("Received installation request: {}", request.toString());

            final String bundleVersionToInstall = request.getBundleVersion();

            logger.debug("Querying a bundle record from the database");
            final BundleRecord targetBundle = bundleService.readOneByVersion(bundleVersionToInstall)
                    .orElseThrow(() -> BundleInstallationException.bundleNotFound(request.getBundleVersion()));

            logger.debug("The bundle record has been found in the database: {}", targetBundle);
            logger.debug("Reading the bundle content...");

            // Content is resolved from the stored record's version, the same key used for the
            // later bundleService updates.
            final BundleContent bundleContent = bundleContentResolver.getBundleContent(targetBundle.version());
            final BundleMetadata bundleMetadata = bundleContent.readMetadata();
            logger.debug("The bundle content has been found and read.");

            logger.info("Installing required indices...");

            request.getStatus().recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_INDICES);
            // Index update files run inside this call, before rotation, so the rotated indices are
            // created after the mapping changes.
            List<IndexSetWithMetadata> installedIndexSets = installStreamsAndIndexSets(
                    bundleContent, bundleMetadata, targetBundle, request.processingPackIds, request.user, request.getShareRequest()
            );
            logger.info("Successfully finished installing required indices.");

            // Config ids of the index sets created in this run. For example, if two required
            // indices share the prefix "web", the first lookup creates the set with isNewlyCreated
            // true. The second lookup finds that saved config and reports isNewlyCreated false,
            // but it has the same config id.
            final Set<String> newIndexSetConfigIds = installedIndexSets.stream()
                    .filter(IndexSetWithMetadata::isNewlyCreated)
                    .map(is -> is.getIndexSet().getConfig().id())
                    .collect(Collectors.toSet());
            // Keeps only sets that existed before this install. The check against
            // newIndexSetConfigIds excludes the second "web" entry from the example above, so a
            // set created in this run is never cycled.
            Set<IndexSet> indexSetsRequiringRotation = installedIndexSets.stream()
                    .filter(ism -> !ism.isNewlyCreated() && !newIndexSetConfigIds.contains(ism.getIndexSet().getConfig().id()))
                    .map(IndexSetWithMetadata::getIndexSet)
                    .collect(Collectors.toSet());
            request.getStatus().recordStatusCompletedSuccess(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_INDICES);

            logger.info("Rotating indices for all {} non-new index sets...", indexSetsRequiringRotation.size());

            request.getStatus().recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.ROTATING_INDICES);
            // Sets are cycled one after another; an exception from cycle stops the loop and skips
            // every later step.
            indexSetsRequiringRotation.forEach(IndexSet::cycle);
            request.getStatus().recordStatusCompletedSuccess(IlluminateInstallationStatus.ProgressStep.Step.ROTATING_INDICES);

            logger.info("All the required index sets have been successfully rotated.");

            // Lookup entities are installed only when processing packs were requested, and this
            // step has no status entry. A DuplicateEntityException thrown here reaches the first
            // catch below.
            if (!request.getProcessingPackIds().isEmpty()) {
                lookupEntityService.installLookupEntities(bundleMetadata, bundleContent.readProcessingContent(), request.getProcessingPackIds());
            }

            // The spotlight step is started and completed even when no spotlight packs were
            // requested, so the status always shows it once the earlier steps succeed.
            request.getStatus().recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_SPOTLIGHTS);
            if (!request.getSpotlightPackIds().isEmpty()) {
                installSpotlightPacks(
                        request.getSpotlightPackIds(), targetBundle, bundleContent, request.getUser(),
                        request.getShareRequest()
                );
            }
            request.getStatus().recordStatusCompletedSuccess(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_SPOTLIGHTS);

        } catch (DuplicateEntityException dupe) {
            // On a name clash the requested processing packs are marked disabled on this bundle
            // version, and no spotlight pack is passed. Index sets and streams set up earlier in
            // this run are left in place. The clash message is then reported.
            bundleService.markPacksAsDisabled(request.getBundleVersion(), request.getProcessingPackIds(),
                    new HashSet<>());
            throw BundleInstallationException.withMessage(dupe.getMessage());
        } catch (SpotlightPackInstallationException cpce) {
            // Rethrown as is so the combined per-pack error message reaches the caller. This catch
            // must stay above the generic one, which would otherwise wrap it.
            throw cpce;
        } catch (Exception e) {
            throw BundleInstallationException.unhandled(e);
        }
    }

    /**
     * Chooses between two layouts from the bundle metadata. Without stream definitions, each
     * required index gets one stream built from the index's own stream fields. With stream
     * definitions, indices are set up without streams, and each required stream is then created or
     * updated by title and bound to its index set. Only packs whose id is in processingPackIds
     * count.
     */
    private List<IndexSetWithMetadata> installStreamsAndIndexSets(BundleContent bundleContent, BundleMetadata bundleMetadata,
                                                                  BundleRecord targetBundle, Set<String> processingPackIds,
                                                                  User user, EntityShareRequest shareRequest) {
        List<IndexSetWithMetadata> installedIndexSets;
        if (!bundleMetadata.containsStreams()) {
            // For example, if requested pack P1 needs indices {a, b}, requested pack P2 needs {b},
            // and P3 is not requested, the set is {a, b}.
            final Set<String> requiredIndexIds = targetBundle.packs().stream()
                    .filter(p -> processingPackIds.contains(p.packId()) && !p.requiredIndices().isEmpty())
                    .flatMap(p -> p.requiredIndices().stream())
                    .collect(Collectors.toSet());
            // installStream is true here because no stream definitions exist to create streams
            // from.
            installedIndexSets = bundleMetadata.findIndices(requiredIndexIds)
                    .stream()
                    .map(idx -> installRequiredIndex(idx, bundleContent, targetBundle, user, true, shareRequest))
                    .toList();
        } else {
            // Same filtering as the index case, but over the packs' required streams.
            final Set<String> requiredStreamIds = targetBundle.packs().stream()
                    .filter(p -> processingPackIds.contains(p.packId()) && !p.requiredStreams().isEmpty())
                    .flatMap(p -> p.requiredStreams().stream())
                    .collect(Collectors.toSet());
            final List<BundleMetadata.Stream> requiredStreams = bundleMetadata.findStreams(requiredStreamIds);

            // The index sets the chosen streams point at; several streams on one index yield a
            // single id.
            final Set<String> requiredIndexIds = requiredStreams.stream()
                    .map(BundleMetadata.Stream::indexSet)
                    .collect(Collectors.toSet());
            // Keyed by metadata index id so each stream can reach its set through
            // stream.indexSet(). A repeated id in the list from findIndices would make toMap throw
            // IllegalStateException.
            final Map<String, IndexSetWithMetadata> indexSetMap = bundleMetadata.findIndices(requiredIndexIds)
                    .stream()
                    .collect(Collectors.toMap(BundleMetadata.Index::id,
                            idx -> installRequiredIndex(idx, bundleContent, targetBundle, user, false, shareRequest)));
            // The map values are what installBundle uses to decide rotation.
            installedIndexSets = indexSetMap.values().stream().toList();

            // One scan for all streams. A title with no existing stream gives null from get, which
            // createUpdateStream treats as a new stream.
            final Map<String, String> existingStreamTitlesToIds = streamTitleToIdMap(requiredStreams);

            // Each stream's indexSet id must be among the indices found above, or the map lookup
            // yields null.
            requiredStreams.forEach(stream -> createUpdateStream(
                    stream,
                    indexSetMap.get(stream.indexSet()).getIndexSet(),
                    user,
                    existingStreamTitlesToIds.get(stream.title()),
                    shareRequest
            ));
        }
        return installedIndexSets;
    }

    /**
     * Removes the lookup entities of the given packs using that version's stored content. Index
     * sets, streams and content packs are not touched.
     */
    public void uninstallLookupTableDbEntities(String bundleVersion, Set<String> processingPackIds) {
        BundleRecord targetBundle = bundleService.readOneByVersion(bundleVersion)
                .orElseThrow(() -> BundleInstallationException.bundleNotFound(bundleVersion));
        BundleContent bundleContent = bundleContentResolver.getBundleContent(targetBundle.version());
        lookupEntityService.uninstallLookupEntities(bundleContent.readMetadata(), bundleContent.readProcessingContent(), processingPackIds);
    }

    /**
     * Moves lookup entities from oldBundle to newBundle. Only old packs that are enabled or core
     * count. Example: old packs A (enabled), B (core) and C (disabled, not core); new packs B and
     * D (core). Then removed = {A}, shared = {B}, new core = {D}, and C is ignored.
     */
    public void handleNewBundleLookupEntities(BundleRecord oldBundle, BundleRecord newBundle, Set<String> unsupportedPackIds) {
        logger.info("Handling processing pack migration from bundle version {} to {}", oldBundle.version(), newBundle.version());

        final Set<String> newBundlePackIds = newBundle.packs()
                .stream()
                .map(ProcessingPackRecord::packId)
                .collect(Collectors.toSet());

        final List<ProcessingPackRecord> oldBundlePacks = oldBundle.packs();
        // Core packs that were already core stay out of the new-core set. They are remapped as
        // shared packs instead of being installed again.
        final Set<String> oldCorePackIds = oldBundlePacks
                .stream()
                .filter(ProcessingPackRecord::isCore)
                .map(ProcessingPackRecord::packId)
                .collect(Collectors.toSet());

        // Find removed and shared packs.
        final Set<String> removedPackIds = oldBundlePacks.stream()
                .filter(pack -> (pack.enabled() || pack.isCore()) && !newBundlePackIds.contains(pack.packId()))
                .map(ProcessingPackRecord::packId).collect(Collectors.toSet());

        final Set<String> sharedPackIds = oldBundlePacks.stream()
                .filter(pack -> (pack.enabled() || pack.isCore()) && newBundlePackIds.contains(pack.packId()))
                .map(ProcessingPackRecord::packId).collect(Collectors.toSet());

        // Find new core packs.
        final Set<String> newCorePackIds = newBundle.packs()
                .stream()
                .filter(newPack -> newPack.isCore() && !oldCorePackIds.contains(newPack.packId()))
                .map(ProcessingPackRecord::packId)
                .collect(Collectors.toSet());

        // Both contents are read up front because removal uses the old content and remapping and
        // installation use the new content.
        final BundleContent oldBundleContent = bundleContentResolver.getBundleContent(oldBundle.version());
        final BundleContent newBundleContent = bundleContentResolver.getBundleContent(newBundle.version());

        // Unsupported ids join the removals, so their entities are uninstalled even when the pack
        // still exists in the new bundle.
        removedPackIds.addAll(unsupportedPackIds);

        if (!removedPackIds.isEmpty()) {
            logger.info("Removing {} processing packs that no longer exist or are no longer supported in bundle version {}",
                    removedPackIds.size(), newBundle.version());
            // Uses the old bundle's metadata, because the packs found missing above are not listed
            // in the new bundle.
            lookupEntityService.uninstallLookupEntities(
                    oldBundleContent.readMetadata(), oldBundleContent.readProcessingContent(), removedPackIds);
        }

        // Runs before remapping and is given both contents for the shared packs.
        lookupEntityService.handleRenamedAndRemovedTables(oldBundleContent, newBundleContent, sharedPackIds);

        // Remap the enabled or core packs shared between the old and the new bundle
        logger.info("Remapping {} processing packs that were enabled and shared between the old and new bundle", sharedPackIds.size());
        // Shared packs are mapped onto the new content only after removals and table renames are
        // handled.
        lookupEntityService.remapLookupEntities(newBundleContent, sharedPackIds);

        if (!newCorePackIds.isEmpty()) {
            logger.info("Installing new core processing packs");
            // A name clash here is rethrown as BundleOperationException after the removals and
            // remapping have already been applied.
            try {
                lookupEntityService.installLookupEntities(newBundleContent.readMetadata(), newBundleContent.readProcessingContent(), newCorePackIds);
            } catch (DuplicateEntityException e) {
                throw new BundleOperationException("Failed to enable new bundle", e);
            }
        }
    }

    /**
     * An empty pack set returns before any bundle content is read.
     */
    public void installLookupEntitiesForPacks(BundleRecord bundle, Set<String> processingPackIds) {
        if (processingPackIds.isEmpty()) {
            return;
        }

        BundleContent content = bundleContentResolver.getBundleContent(bundle.version());
        try {
            lookupEntityService.installLookupEntities(content.readMetadata(), content.readProcessingContent(), processingPackIds);
        } catch (DuplicateEntityException e) {
            // Wrapped so callers see BundleOperationException instead of the lookup service's own
            // type.
            throw new BundleOperationException("Failed to install lookup entities for packs", e);
        }
    }

    /**
     * Works on the active bundle instead of a given version, and fails with noActiveBundleFound
     * when none is active. Per-pack failures surface as SpotlightPackInstallationException from
     * installSpotlightPacks.
     */
    public void installContentPacksForSpotlightIds(Set<String> spotlightPackIds, User user, EntityShareRequest shareRequest) {
        final BundleRecord bundle = bundleService.getActiveBundle()
                .orElseThrow(BundleInstallationException::noActiveBundleFound);
        final BundleContent bundleContent = bundleContentResolver.getBundleContent(bundle.version());
        installSpotlightPacks(spotlightPackIds, bundle, bundleContent, user, shareRequest);
    }

    public void uninstallContentPacksForSpotlightIds(Set<String> spotlightPackIds) {
        final BundleRecord bundle = bundleService.getActiveBundle()
                .orElseThrow(BundleInstallationException::noActiveBundleFound);

        // Only enabled packs whose id was requested are kept. Requested ids of disabled or unknown
        // packs are ignored.
        final Set<SpotlightPackRecord> spotlightPackRecords = bundle.spotlightPacks().stream()
                .filter(p -> p.enabled() && spotlightPackIds.contains(p.packId()))
                .collect(Collectors.toSet());
        uninstallContentPacksForSpotlights(spotlightPackRecords);
    }

    /**
     * Removes every revision of each record's content pack. A record without a content pack id is
     * logged and skipped, such as a pack whose install never reached
     * setContentPackIdForSpotlightPack.
     */
    public void uninstallContentPacksForSpotlights(Set<SpotlightPackRecord> spotlightPackRecords) {
        for (SpotlightPackRecord spotlightPackRecord : spotlightPackRecords) {
            if (spotlightPackRecord.contentPackId() == null) {
                logger.warn("Spotlight pack [{}] is missing a content pack id. Skipping content pack uninstallation.",
                        spotlightPackRecord.title());
                continue;
            }
            contentPackInstaller.uninstallAllRevisions(spotlightPackRecord.contentPackId());
        }
    }

    /**
     * Installs the content pack file of each requested spotlight pack. A failing pack does not
     * stop the others. After the loop, the failed packs are disabled and one exception lists them
     * all.
     */
    private void installSpotlightPacks(Set<String> spotlightPackIds, BundleRecord targetBundle, BundleContent bundleContent,
                                       User user, EntityShareRequest shareRequest)
            throws SpotlightPackInstallationException {
        logger.info("Installing enabled spotlight content packs");
        // Keyed by packPath so each file read back can be matched by its fileName, which relies on
        // file names equal to pack paths. Two requested packs with the same path make toMap throw
        // IllegalStateException.
        final Map<String, SpotlightPackRecord> spotlightPackRecords = targetBundle.spotlightPacks().stream()
                .filter(p -> spotlightPackIds.contains(p.packId()))
                .collect(Collectors.toMap(SpotlightPackRecord::packPath, Function.identity()));
        final Set<BundleFile> contentPackFiles = bundleContent.readContentPackFiles(spotlightPackRecords.keySet());

        Map<String, String> installationErrors = new HashMap<>();

        for (BundleFile file : contentPackFiles) {
            final SpotlightPackRecord updatedPack = spotlightPackRecords.get(file.fileName());
            try {
                logger.info("Installing content pack file {}", file.fileName());
                // The file's bytes are parsed in memory; parse failures land in the catch below
                // like install failures.
                final ContentPackV1 contentPack = contentPackInstaller.contentPackFromStream(new ByteArrayInputStream(file.data()));
                final Set<Constraint> unmetConstraints = contentPackInstaller.getUnmetConstraints(contentPack);
                // A pack with unmet constraints is recorded and skipped without trying the
                // install. For example, a pack titled "Pack A" with constraints c1 and c2 records
                // "Pack A: [c1, c2]." with a trailing period.
                if (!unmetConstraints.isEmpty()) {
                    String unmetConstraintsStr = String.join(", ", unmetConstraints.stream().map(Constraint::toString).toList());
                    logger.warn("Spotlight pack {} has unfulfilled constraints: [{}]. Skipping install.",
                            updatedPack.title(),
                            unmetConstraintsStr);
                    installationErrors.put(updatedPack.packId(),
                            StringUtils.f("%s: [%s].", updatedPack.title(), unmetConstraintsStr));
                    continue;
                }

                // Installed under the user's name with a fixed comment, and the share request is
                // passed through.
                final ContentPackInstallation installationResult = contentPackInstaller.install(
                        contentPack,
                        "Illuminate spotlight pack enabled",
                        user.getName(),
                        shareRequest
                );
                // Storing the content pack id on the bundle record is what lets
                // uninstallContentPacksForSpotlights find the content pack later. It runs only
                // after a successful install.
                bundleService.setContentPackIdForSpotlightPack(targetBundle.version(), updatedPack.packId(),
                        installationResult.contentPackId().id());
            } catch (Exception e) {
                // The recorded reason is the cause's message when there is a cause, otherwise the
                // exception's own message. For example, "Pack B: [msg]" without a trailing period.
                logger.error("Failed to install content pack for spotlight pack {}.", updatedPack.packId(), e);
                installationErrors.put(
                        updatedPack.packId(),
                        StringUtils.f("%s: [%s]", updatedPack.title(), e.getCause() == null ? e.getMessage() : e.getCause().getMessage())
                );
            }
        }

        // Disable packs that failed to install due to errors or unfulfilled constraints
        if (!installationErrors.isEmpty()) {
            // Only spotlight packs are disabled here, so the processing set is empty. The message
            // joins the entries with spaces, for example "Some Spotlight Packs failed to install.
            // Pack A: [c1, c2]. Pack B: [msg]", in HashMap order, which is not fixed.
            bundleService.markPacksAsDisabled(
                    targetBundle.version(), Collections.emptySet(), installationErrors.keySet());
            throw new SpotlightPackInstallationException(
                    StringUtils.f("Some Spotlight Packs failed to install. %s",
                            String.join(" ", installationErrors.values())));
        }
    }

    /**
     * The mapping update runs before the index set lookup. For a prefix with no index yet, the
     * update can hit index-not-found and is then marked executed, and the new set's template
     * applies instead. Returns the set with its created flag for the rotation decision.
     */
    @VisibleForTesting
    IndexSetWithMetadata installRequiredIndex(BundleMetadata.Index index, BundleContent bundleContent, BundleRecord bundleRecord,
                                              User user, boolean installStream, EntityShareRequest shareRequest) {
        logger.info("Installing index '{}'", index);

        installIndexUpdate(index, bundleContent, bundleRecord);
        IndexSetWithMetadata indexSetWithMetadata = getExistingOrCreateNewIndexSet(index);
        if (installStream) {
            installStream(index, indexSetWithMetadata.getIndexSet(), user, shareRequest);
        }

        logger.info("The index with id '{}' has been successfully installed", index.id());

        return indexSetWithMetadata;
    }

    /**
     * Same stream and index set setup as installStreamsAndIndexSets, but for the given pack
     * records as they are. There is no filtering by requested ids, no index update files, no
     * rotation, and the created flag is dropped.
     */
    public void updateStreamsWithProcessingPack(BundleRecord bundle, Set<ProcessingPackRecord> processingPacks, User user,
                                                EntityShareRequest shareRequest) {
        final BundleContent bundleContent = bundleContentResolver.getBundleContent(bundle.version());
        final BundleMetadata bundleMetadata = bundleContent.readMetadata();

        if (bundleMetadata.containsStreams()) {
            final Set<String> requiredStreamIds = processingPacks.stream()
                    .flatMap(p -> p.requiredStreams().stream())
                    .collect(Collectors.toSet());
            final List<BundleMetadata.Stream> requiredStreams = bundleMetadata.findStreams(requiredStreamIds);

            final Set<String> requiredIndexIds = requiredStreams.stream()
                    .map(BundleMetadata.Stream::indexSet)
                    .collect(Collectors.toSet());

            // Filled by hand because only the IndexSet is needed here, not the created flag.
            final Map<String, IndexSet> indexSetMap = new HashMap<>();
            bundleMetadata.findIndices(requiredIndexIds).forEach(idx -> {
                final IndexSetWithMetadata ism = getExistingOrCreateNewIndexSet(idx);
                indexSetMap.put(idx.id(), ism.getIndexSet());
            });

            final Map<String, String> existingStreamTitlesToIds = streamTitleToIdMap(requiredStreams);

            requiredStreams.forEach(stream -> createUpdateStream(
                    stream, indexSetMap.get(stream.indexSet()), user, existingStreamTitlesToIds.get(stream.title()), shareRequest
            ));
        } else {
            // Without stream definitions, each required index gets or reuses the first stream
            // bound to its set.
            final Set<String> indexIds = processingPacks.stream()
                    .flatMap(p -> p.requiredIndices().stream())
                    .collect(Collectors.toSet());
            bundleMetadata.findIndices(indexIds)
                    .forEach(index -> {
                        IndexSetWithMetadata indexSetWithMetadata = getExistingOrCreateNewIndexSet(index);
                        installStream(index, indexSetWithMetadata.getIndexSet(), user, shareRequest);
                    });
        }
    }

    /**
     * Scans all streams once and keeps those whose title is a required title; titles not found are
     * simply absent. Two existing streams with the same title make toMap throw
     * IllegalStateException.
     */
    private Map<String, String> streamTitleToIdMap(List<BundleMetadata.Stream> streams) {
        List<String> requiredStreamTitles = streams.stream().map(BundleMetadata.Stream::title).toList();

        final Map<String, String> existingStreamTitlesToIds;
        // try-with-resources closes the stream returned by streamAllDTOs.
        try (Stream<org.graylog2.plugin.streams.Stream> stream = streamService.streamAllDTOs()) {
            existingStreamTitlesToIds = stream
                    .filter(s -> requiredStreamTitles.contains(s.getTitle()))
                    .collect(Collectors.toMap(org.graylog2.plugin.streams.Stream::getTitle, org.graylog2.plugin.streams.Stream::getId));
        }

        return existingStreamTitlesToIds;
    }

    /**
     * Applies an index's mapping update file at most once per bundle version, tracked on the
     * bundle record.
     */
    private void installIndexUpdate(BundleMetadata.Index index, BundleContent bundleContent, BundleRecord bundleRecord) {
        final String updateFileName = index.indexUpdateFile();
        // Matches every index of the set by its prefix. For example, a prefix "web" becomes
        // "web*". The prefix is lowercased like the index set's prefix.
        final String updateFilter = index.indexSetPrefix().toLowerCase(Locale.ROOT) + "*";

        // Read before the early returns, so the version provider is queried even when no update
        // runs.
        final SearchVersion esVersion = elasticsearchVersionProvider.get();

        if (updateFileName == null) {
            logger.warn("Skipping index update execution for an index with id '{}'. No file specified.", index.id());
            return;
        }

        // A file name already recorded for this bundle version is not applied again.
        if (bundleRecord.indexUpdateAlreadyExecuted(updateFileName)) {
            logger.info("Skipping index update execution for an index with id '{}'. Already executed.", index.id());
            return;
        }

        try {
            logger.info("Executing index updates from file '{}', update filter: '{}'. ES version: {}", updateFileName, updateFilter, esVersion);

            // The file is chosen by both the search engine version and the file name.
            final BundleFile updateFile = bundleContent.readIndexUpdate(esVersion, updateFileName);
            final Map<String, Object> updateFileContent = bundleElasticsearchFileContentReader.read(updateFile.data());
            indicesAdapter.updateIndexMapping(updateFilter, "message", updateFileContent);
            // Marked only after the mapping call succeeds. A failure before this point leaves the
            // file unmarked, so a later install tries it again.
            bundleService.markIndexUpdateAsExecuted(bundleRecord.version(), updateFileName);
            logger.info("Execution of the index updates have been successful");
        } catch (ElasticsearchException e) {
            // Index-not-found is detected by exception type or by the error text. The file is
            // still marked executed, so it is never retried once the index exists; the warning
            // says the template must carry the same changes. Other search errors are rethrown
            // unmarked.
            if (e instanceof IndexNotFoundException || e.getMessage().contains("index_not_found_exception")) {
                logger.warn("Skipping update for index [{}/{}], because index set does not exist yet. This is normal for a new Illuminate installation, " +
                                "but if you are upgrading, make sure that the requested updates are reflected in the index template file, so that they are picked up during the following " +
                                "index creation. Error message: {}",
                        index.indexSetTitle(), index.indexSetPrefix(), e.getMessage());
                bundleService.markIndexUpdateAsExecuted(bundleRecord.version(), updateFileName);
            } else {
                throw e;
            }
        }
    }

    /**
     * The prefix is lowercased before lookup and creation, so "Web" and "web" share one index set.
     * An existing config is wrapped with isNewlyCreated false; otherwise a new set is created and
     * flagged true.
     */
    private IndexSetWithMetadata getExistingOrCreateNewIndexSet(BundleMetadata.Index index) {
        final String indexPrefix = index.indexSetPrefix().toLowerCase(Locale.ROOT);

        logger.info("Setting up an index set. Prefix: {}, title: {}, description: {}",
                indexPrefix,
                index.indexSetTitle(),
                index.indexSetDescription());

        return getIndexSetConfig(indexPrefix)
                .map(mongoIndexSetFactory::create)
                .map(IndexSet.class::cast)
                .map(is -> new IndexSetWithMetadata(is, false))
                .orElseGet(() -> new IndexSetWithMetadata(createNewIndexSet(index, indexPrefix), true));
    }

    /**
     * Builds on the factory defaults with the bundle's title, description and prefix. For example,
     * the prefix "web" gets the template name "web-template".
     */
    private IndexSet createNewIndexSet(BundleMetadata.Index index, String indexPrefix) {
        logger.info("Creating a new index set. Request: {}", index);
        final IndexSetConfig indexSetConfig = indexSetConfigFactory.createDefault()
                .title(index.indexSetTitle())
                .description(index.indexSetDescription())
                .indexPrefix(indexPrefix)
                .indexTemplateType("illuminate_content")
                .indexTemplateName(indexPrefix + "-template")
                .isRegular(true)
                .build();

        try {
            // A validation violation is thrown inside the try and caught below, which rewraps it
            // with the same message.
            indexSetValidator.validate(indexSetConfig).ifPresent(violation -> {
                throw new RuntimeException("Invalid index set config! Cause: " + violation.message());
            });

            // Saved first so the config has an id, then turned into an IndexSet and set up.
            final IndexSetConfig savedIndexSet = indexSetService.save(indexSetConfig);
            final IndexSet newIndexSet = mongoIndexSetFactory.create(savedIndexSet);
            newIndexSet.setUp();

            logger.info("Successfully created the index set: {}", newIndexSet);

            return newIndexSet;
        } catch (Exception e) {
            final String message = StringUtils.f("Couldn't create an index-set - <%s/%s>",
                    index.indexSetTitle(),
                    index.indexSetPrefix());
            logger.error(message, e);
            // Every failure is logged with the set's title and prefix, then rethrown as a
            // RuntimeException with the original message.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Updates the first stream bound to the index set, in the order loadAllWithIndexSet returns
     * them, or creates one when none is bound. The stream's fields come from the index metadata.
     */
    private void installStream(BundleMetadata.Index index, IndexSet indexSet, User user, EntityShareRequest request) {
        // Get streams bound to index set
        final List<org.graylog2.plugin.streams.Stream> existingStreams = streamService.loadAllWithIndexSet(indexSet.getConfig().id());

        // If streams exist, update the first one
        String existingStreamId = null;
        if (!existingStreams.isEmpty()) {
            existingStreamId = existingStreams.get(0).getId();
        }
        // The id is only there to satisfy the builder; createUpdateStream never reads stream.id().
        BundleMetadata.Stream stream = BundleMetadata.Stream.builder()
                .id("unused but required")
                .title(index.streamTitle())
                .description(index.streamDescription())
                .categories(index.streamCategories())
                .indexSet(index.id())
                .build();
        createUpdateStream(stream, indexSet, user, existingStreamId, request);
    }

    /**
     * A null id means a new stream with a fresh id; otherwise the stream with that id is
     * overwritten. Any failure is logged and rethrown as a RuntimeException naming the stream's
     * title and description.
     */
    private void createUpdateStream(BundleMetadata.Stream stream, IndexSet indexSet, User user,
                                    String id, EntityShareRequest shareRequest) {
        final boolean isNew = id == null;
        logger.info("{}. Request: {}, index set config id: {}",
                isNew ? "Creating new stream" : "Updating existing stream",
                stream,
                indexSet.getConfig().id()
        );

        try {

            // On updates too, the stream is set enabled and non-default, and createdAt and the
            // creator are reset to now and the installing user.
            final StreamImpl.Builder streamBuilder = StreamImpl.builder()
                    .title(stream.title())
                    .description(stream.description())
                    .disabled(false)
                    .createdAt(DateTime.now(DateTimeZone.UTC))
                    .creatorUserId(user.getId())
                    .matchingType(org.graylog2.plugin.streams.Stream.MatchingType.DEFAULT)
                    .removeMatchesFromDefaultStream(true)
                    .indexSetId(Objects.requireNonNull(indexSet.getConfig().id(), "index set ID cannot be null"))
                    .isDefault(false)
                    .indexSet(indexSet);

            // Categories are only set when present, so a null list keeps the builder's default.
            if (stream.categories() != null) {
                streamBuilder.categories(stream.categories());
            }

            // A new ObjectId gives a 24-character hex id, used both to save and to share.
            final String streamId = isNew ? new ObjectId().toHexString() : id;
            final org.graylog2.plugin.streams.Stream streamToSave = streamBuilder.id(streamId).build();

            if (isNew) {
                // New streams are saved with no rules and the installing user as owner.
                this.streamService.saveWithRulesAndOwnership(streamToSave, Collections.emptySet(), user);
            } else {
                this.streamService.save(streamToSave);
                // On updates, a user who is not a local admin is given an OWN grant on the stream.
                if (!user.isLocalAdmin()) {
                    final GRN installingUserGrn = GRNTypes.USER.newGRNBuilder().entity(user.getId()).build();
                    this.dbGrantService.ensure(installingUserGrn, Capability.OWN, GRNTypes.STREAM.toGRN(streamId), user.getName());
                }
            }
            // Sharing runs for both new and updated streams.
            shareStream(streamId, shareRequest, user);

            logger.info("Successfully {} the stream: <{}/{}>", isNew ? "created" : "updated", streamToSave.getId(), streamToSave.getTitle());
        } catch (Exception e) {
            final String message = StringUtils.f("Couldn't create a stream <%s/%s>!",
                    stream.title(),
                    stream.description());
            logger.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    /**
     * An empty share request leaves the stream's shares untouched.
     */
    private void shareStream(String streamId, EntityShareRequest shareRequest, User user) {
        if (shareRequest.isEmpty()) {
            return;
        }
        this.entitySharesService.updateEntityShares(GRNTypes.STREAM, streamId, shareRequest, user);
    }

    /**
     * Finds a regular index set with the given prefix whose template type is the content type or
     * unset. A match with no template type is given the content type, marked regular and saved.
     * The saved config is returned so the caller builds the IndexSet from what is stored.
     */
    private Optional<IndexSetConfig> getIndexSetConfig(String indexPrefix) {
        final Bson query = Filters.and(
                // match illuminate_content type index sets or ones without a template type
                Filters.or(
                        Filters.eq("index_template_type", Optional.of("illuminate_content")),
                        Filters.eq("index_template_type", Optional.empty())
                ),
                Filters.eq("index_prefix", indexPrefix),
                // exclude non-regular index sets
                Filters.or(
                        Filters.eq("regular", Optional.of(true)),
                        Filters.eq("regular", Optional.empty())
                )
        );

        final Optional<IndexSetConfig> indexSetConfig = indexSetService.findOne(query);

        if (indexSetConfig.isPresent()) {
            boolean templateTypeNotSet = indexSetConfig.get().indexTemplateType().isEmpty();
            if (templateTypeNotSet) {
                logger.info("Previous Illuminate index template found [{}/{}]. Setting new [{}] type.",
                        indexSetConfig.get().title(), indexSetConfig.get().indexPrefix(), "illuminate_content");
                var updatedIndexSetConfig = indexSetConfig.get().toBuilder()
                        .indexTemplateType("illuminate_content")
                        .isRegular(true)
                        .build();
                return Optional.of(indexSetService.save(updatedIndexSetConfig));
            }
        }

        return indexSetConfig;
    }

    /**
     * This simple value object holds the information necessary to install a bundle and/or packs.
     */
    public static class InstallationRequest {
        /**
         * Set once in the constructor and read by installBundle, partly through direct field
         * access.
         */
        private final String bundleVersion;
        private final Set<String> processingPackIds;
        private final Set<String> spotlightPackIds;
        /**
         * installBundle records the start and completion of each step here.
         */
        private final InstallTask.InstallStatus status;
        private final User user;
        /**
         * An empty request means streams and content packs are not shared.
         */
        private final EntityShareRequest shareRequest;

        public InstallationRequest(String bundleVersion, Set<String> processingPackIds, Set<String> spotlightPackIds,
                                   InstallTask.InstallStatus status, User user, EntityShareRequest shareRequest) {
            this.bundleVersion = bundleVersion;
            this.processingPackIds = processingPackIds;
            this.spotlightPackIds = spotlightPackIds;
            this.status = status;
            this.user = user;
            this.shareRequest = shareRequest;
        }

        public String getBundleVersion() {
            return bundleVersion;
        }

        public Set<String> getProcessingPackIds() {
            return processingPackIds;
        }

        public Set<String> getSpotlightPackIds() {
            return spotlightPackIds;
        }

        public InstallTask.InstallStatus getStatus() {
            return status;
        }

        public User getUser() {
            return user;
        }

        public EntityShareRequest getShareRequest() {
            return shareRequest;
        }

        /**
         * Leaves out status and shareRequest.
         */
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("bundleVersion", bundleVersion)
                    .add("processingPackIds", processingPackIds)
                    .add("spotlightPackIds", spotlightPackIds)
                    .add("user", user)
                    .toString();
        }
    }

    /**
     * An internal simple value object to store some metadata about an index set.
     */
    private static class IndexSetWithMetadata {
        private final IndexSet indexSet;
        /**
         * True only when createNewIndexSet made the set during this lookup; installBundle uses it
         * to keep new sets out of rotation.
         */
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
    }
}
