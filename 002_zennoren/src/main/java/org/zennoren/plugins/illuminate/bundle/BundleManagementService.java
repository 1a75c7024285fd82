/*
 * Manages uploaded bundles and their packs. An upload is buffered into memory, validated, stored
 * as a file plus a disabled bundle record, and becomes the single cached bundle, replacing any
 * earlier cached one. Read paths merge the active bundle with the cached one, when both exist,
 * into PackRecord views marked enabled, new, updatable and compatible, then filter them, append
 * missing dependencies and page them. Enable, install and uninstall operations build
 * InstallTaskParameters and submit a callback to the installer service, which later changes
 * streams, lookup entities, spotlight content and the enabled flags. Most mutating entry points
 * first call checkDevelopmentMode, which throws while development mode is on.
 */
package org.zennoren.plugins.illuminate.bundle;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.bson.types.ObjectId;
import org.zennoren.plugins.files.FileOperationException;
import org.zennoren.plugins.files.FileService;
import org.zennoren.plugins.files.impl.GridFSFileService;
import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleContentValidator;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.bundle.content.ProductionBundleContentFactory;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.bundle.dao.ProcessingPackRecord;
import org.zennoren.plugins.illuminate.bundle.dao.SpotlightPackRecord;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateVersionParser;
import org.zennoren.plugins.illuminate.installation.BundleInstallationException;
import org.zennoren.plugins.illuminate.installation.BundleInstaller;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallationStatus;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallerService;
import org.zennoren.plugins.illuminate.installation.status.InstallTask;
import org.zennoren.plugins.illuminate.installation.status.InstallTaskParameters;
import org.zennoren.plugins.illuminate.rest.FilterPacksParams;
import org.zennoren.plugins.illuminate.rest.LatestSummaryResponse;
import org.zennoren.plugins.illuminate.rest.PackFilterOptions;
import org.zennoren.plugins.illuminate.rest.PackPaginationParams;
import org.zennoren.plugins.illuminate.rest.PackRecord;
import org.zennoren.plugins.illuminate.rest.PreviousBundleResponse;
import org.zennoren.plugins.illuminate.util.VersionCompatibilityChecker;
import org.zennoren.plugins.securityapp.common.rest.FilterOptionsRequest;
import org.zennoren.security.shares.EntityShareRequest;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.Version;
import org.graylog2.plugin.database.users.User;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleManagementService {

    private static final Logger LOG = LoggerFactory.getLogger(BundleManagementService.class);
    /**
     * Content type recorded with the stored bundle file when an upload is saved through the file
     * service.
     */
    private static final String CONTENT_TYPE_ZIP = "zip";
    private static final String DEV_MODE_MESSAGE = "Illuminate bundle management from the UI is disabled while in Development Mode";
    /**
     * Pseudo-version accepted by findBundleByVersion, and so by every method that resolves a
     * version through it, to mean whichever bundle is currently active rather than a stored
     * version string.
     */
    private static final String ACTIVE_BUNDLE = "active_bundle";
    /**
     * Running server version, resolved once when the class loads; every compatibility check in
     * this class tests a pack's versionRequirements against it, both for the isCompatible flag and
     * for dropping packs that may not be enabled.
     */
    private static final com.github.zafarkhaja.semver.Version CURRENT_VERSION = Version.CURRENT_CLASSPATH.getVersion();
    /**
     * Values written to PackRecord.type; filterPacks compares the requested type against them with
     * exact, case-sensitive equals.
     */
    public static final String TYPE_PROCESSING = "PROCESSING";
    public static final String TYPE_SPOTLIGHT = "SPOTLIGHT";
    /**
     * Captures the text after the first "tags:" up to the next semicolon or the end of the string,
     * non-greedily; for example "tags:web, auth;x" captures "web, auth", which packContainsTags
     * then splits on commas.
     */
    private final Pattern tagsPattern = Pattern.compile("tags:(.*?)(?:;|$)");
    private final BundleService bundleService;
    private final FileService fileService;
    private final BundleInstaller bundleInstaller;
    private final ProductionBundleContentFactory productionBundleContentFactory;
    private final BundleContentValidator bundleContentValidator;
    private final IlluminateInstallerService installerService;
    private final InstallTask.Factory taskFactory;
    private final BundleStateService bundleStateService;
    /**
     * When false, installPacksForBundle still marks the requested packs enabled but skips
     * bundleInstaller.installBundle and only logs a warning.
     */
    private final boolean elasticSearchInstallationEnabled;
    /**
     * When true, checkDevelopmentMode makes upload, delete, enable, install and uninstall throw
     * before they touch any state.
     */
    private final boolean developmentModeEnabled;

    @Inject
    BundleManagementService(BundleService bundleService,
                            GridFSFileService gridFSFileService,
                            BundleInstaller bundleInstaller,
                            ProductionBundleContentFactory productionBundleContentFactory,
                            BundleContentValidator bundleContentValidator,
                            IlluminateInstallerService installerService,
                            InstallTask.Factory taskFactory,
                            BundleStateService bundleStateService,
                            @Named("illuminate_elasticsearch_installation_enabled") boolean elasticSearchInstallationEnabled,
                            @Named("illuminate_development_mode_enabled") boolean developmentModeEnabled) {
        this.bundleService = bundleService;
        // The GridFS implementation is held as the FileService interface; every save, metadata
        // update and delete of bundle files in this class goes through it.
        this.fileService = gridFSFileService;
        this.bundleInstaller = bundleInstaller;
        this.productionBundleContentFactory = productionBundleContentFactory;
        this.bundleContentValidator = bundleContentValidator;
        this.installerService = installerService;
        this.bundleStateService = bundleStateService;
        this.elasticSearchInstallationEnabled = elasticSearchInstallationEnabled;
        this.developmentModeEnabled = developmentModeEnabled;
        this.taskFactory = taskFactory;
    }

    public BundleRecord upload(@Nonnull String fileName, @Nonnull InputStream bundleZip) throws BundleOperationException {
        // Checked first, so in development mode the input stream is never read and nothing is
        // stored.
        checkDevelopmentMode();

        // The whole zip is read into one byte array because a stream can be consumed only once;
        // the same bytes feed content parsing, the size in the debug log and the file store.
        final byte[] bundleFile = readBundleFile(bundleZip);
        final BundleContent bundleContent = this.productionBundleContentFactory.create(bundleFile);
        // Validation runs before metadata is read; if it throws, no file and no record have been
        // written.
        this.bundleContentValidator.validate(bundleContent);
        final BundleMetadata bundleMetadata = bundleContent.readMetadata();

        LOG.debug("Received a bundle upload request. Bundle id: {}, bundle version: {}, file name: {}, size: {} bytes",
                bundleMetadata.bundle().id(), bundleMetadata.bundle().version(), fileName, bundleFile.length);

        // Any existing bundle with the same version string makes this throw, and it happens before
        // the file is saved, so a duplicate upload leaves nothing behind.
        validateBundleVersion(bundleMetadata);

        // The file is first stored with temporary set to true and only flipped to false after the
        // bundle record has been saved, so a file whose record save threw keeps the temporary
        // flag.
        final String bundleFileId = this.fileService.save(new ByteArrayInputStream(bundleFile), fileName, CONTENT_TYPE_ZIP, ImmutableMap.of("temporary", true));

        LOG.debug("Saving bundle {} version {}",
                bundleMetadata.bundle().id(), bundleMetadata.bundle().version());

        // Metadata has been validated. Persist the bundle record.
        final BundleRecord newBundleRecord = bundleService.save(BundleRecord.builder()
                .id(new ObjectId().toHexString())
                .bundleId(bundleMetadata.bundle().id())
                .version(bundleMetadata.bundle().version())
                .title(bundleMetadata.bundle().title())
                .description(bundleMetadata.bundle().description())
                .fileId(bundleFileId)
                .enabled(false)
                .packs(bundleMetadata.packs()
                        .stream()
                        .map(p -> ProcessingPackRecord.builder()
                                .packId(p.id())
                                .title(p.title())
                                .description(p.description())
                                .isCore(p.isCore())
                                .enabled(false)
                                .requiredIndices(p.requiredIndices())
                                .requiredStreams(p.requiredStreams())
                                .versionRequirements(p.versionRequirements())
                                .tags(p.tags())
                                .requiredPacks(p.requirements())
                                .version(p.version())
                                .releaseNotes(p.releaseNotes())
                                .category(p.category())
                                .inputTypes(p.inputTypes())
                                .licenseTypes(p.licenseTypes())
                                .includedInBundle(p.includedInBundle())
                                .build())
                        .collect(Collectors.toList()))
                .spotlightPacks(bundleMetadata.spotlightPacks() != null
                        ? bundleMetadata.spotlightPacks()
                        .stream()
                        .map(p -> SpotlightPackRecord.builder()
                                .packId(p.id())
                                .description(p.description())
                                .title(p.title())
                                .enabled(false)
                                .packPath(p.path())
                                .requiredProcessingPacks(p.requirements())
                                .versionRequirements(p.versionRequirements())
                                .tags(p.tags())
                                .isCore(p.isCore())
                                .version(p.version())
                                .releaseNotes(p.releaseNotes())
                                .category(p.category())
                                .inputTypes(p.inputTypes())
                                .licenseTypes(p.licenseTypes())
                                .includedInBundle(p.includedInBundle())
                                .build())
                        .collect(Collectors.toList())
                        : new ArrayList<>())
                .build());

        // Reached only after bundleService.save returned, so a file marked non-temporary always
        // has a persisted record pointing at it.
        this.fileService.setAdditionalMetadata(bundleFileId, ImmutableMap.of("temporary", false));
        // Only one cached bundle is kept: the previous cached record and its file are removed
        // here, and this must run before setCached, or the clear would delete the bundle just
        // uploaded.
        clearCachedBundle();
        // The new bundle becomes the cached one by version; its record and every pack in it stay
        // disabled until an enable or install task runs.
        this.bundleService.setCached(newBundleRecord.version());


        // The returned record holds the packs exactly as listed in the metadata, each disabled,
        // and an empty spotlight list when the metadata has none.
        return newBundleRecord;
    }

    public void delete(String version) throws BundleNotFoundException, BundleEnabledException, BundleOperationException {
        checkDevelopmentMode();

        // A version that matches no record throws BundleNotFoundException before anything is
        // deleted; "active_bundle" is not resolved here, because readOneByVersion is called
        // directly.
        BundleRecord bundle = bundleService.readOneByVersion(version)
                .orElseThrow(() -> new BundleNotFoundException(StringUtils.f("A bundle with version [%s] could not be not found.", version)));

        delete(bundle);
    }

    public void delete(BundleRecord bundle) throws BundleEnabledException {
        checkDevelopmentMode();

        // Only the bundle's own enabled flag is checked, so a cached or older bundle can be
        // deleted, while the active one is refused.
        if (bundle.enabled()) {
            throw new BundleEnabledException(StringUtils.f("Bundle version [%s] is enabled. Enabled bundle cannot be deleted.", bundle.version()));
        }

        // Removes both the stored zip and the record; the file removal is attempted first and its
        // failure does not stop the record removal.
        deleteBundleAndFile(bundle);
    }

    /**
     * Has no development-mode check and does nothing when no cached bundle exists; upload calls it
     * to drop the earlier cached bundle before marking the new one.
     */
    public void clearCachedBundle() {
        final Optional<BundleRecord> cachedBundle = bundleService.getCachedBundle();

        cachedBundle.ifPresent(this::deleteBundleAndFile);
    }

    private void deleteBundleAndFile(BundleRecord bundle) {
        try {
            // A FileOperationException here is only logged, so a missing or unreadable file never
            // keeps a stale record in the store.
            fileService.delete(bundle.fileId());
        } catch (FileOperationException e) {
            LOG.warn("Error deleting file [{}] for bundle version [{}].", bundle.fileId(), bundle.version());
        }

        // The success log appears only when the store reports at least one removed record; a count
        // of zero, such as for an already deleted id, passes silently.
        if (bundleService.delete(bundle.id()) > 0) {
            LOG.info("Deleted bundle version [{}] successfully.", bundle.version());
        }
    }

    private byte[] readBundleFile(InputStream fileStream) {
        // try-with-resources closes the caller's stream once it has been read in full, so callers
        // must not reuse it after upload.
        try (InputStream stream = fileStream) {
            return IOUtils.toByteArray(fileStream);
        } catch (IOException e) {
            // BundleOperationException is unchecked, since this private method declares no throws
            // clause, so the wrapped IOException propagates out of upload like any runtime error.
            throw new BundleOperationException("Failed reading bundle's input stream!", e);
        }
    }

    private void validateBundleVersion(BundleMetadata bundleMetadata) {
        final String bundleVersion = bundleMetadata.bundle().version();
        // Any positive count for the same version string rejects the upload, so re-uploading a
        // version requires deleting the stored one first.
        if (bundleService.countBundlesByVersion(bundleVersion) > 0) {
            throw new BundleOperationException(StringUtils.f("Bundle version '%s' already exists", bundleVersion));
        }
    }

    public List<BundleRecord> listManagedBundles() {
        // try-with-resources closes the database stream, and toList collects every element before
        // that happens, so the returned list stays usable afterwards.
        try (Stream<BundleRecord> stream = bundleService.streamAll()) {
            // Sorted by parsed semantic version, not by string, so "1.2.0" comes before "1.10.0";
            // versions the parser returns null for come first because of nullsFirst.
            return stream
                    .sorted(Comparator.comparing(b -> IlluminateVersionParser.parse(b.version()), Comparator.nullsFirst(com.github.zafarkhaja.semver.Version::compareTo)))
                    .toList();
        }
    }

    public Optional<BundleRecord> findBundleByVersion(String version) {
        // The literal "active_bundle" selects the active bundle; every other value is looked up as
        // a stored version.
        if (ACTIVE_BUNDLE.equals(version)) {
            return bundleService.getActiveBundle();
        }
        return bundleService.readOneByVersion(version);
    }

    public Optional<BundleRecord> getActiveBundle() {
        return bundleService.getActiveBundle();
    }

    public PaginatedResponse<PackRecord> searchLatestPaginatedPacks(String query, PackPaginationParams params) {
        // Both lookups are read once up front; which of the two exists decides whether the listing
        // compares an active bundle against a newer cached one or simply shows a single bundle.
        final Optional<BundleRecord> cachedBundle = bundleService.getCachedBundle();
        final Optional<BundleRecord> activeBundle = bundleService.getActiveBundle();

        if (cachedBundle.isEmpty() && activeBundle.isEmpty()) {
            throw new BundleOperationException("An active or cached bundle was not found. Installation cannot continue.");
        }

        // With only a cached bundle, it is passed as the current bundle with no second bundle, so
        // no pack is flagged new or updatable and the enabled flags come from the cached record
        // itself.
        if (activeBundle.isEmpty()) {
            return searchPaginatedPacksNew(cachedBundle.orElse(null), null, query, params);
        } else if (cachedBundle.isPresent()) {
            // With both present, the active bundle is the reference for enabled, new and update
            // flags while the listed packs come from the cached bundle.
            return searchPaginatedPacksNew(activeBundle.get(), cachedBundle.orElse(null), query, params);
        }

        return searchPaginatedPacksNew(activeBundle.get(), null, query, params);
    }


    /**
     * Resolves one bundle, or the active one for "active_bundle", and lists it without any
     * comparison; an unknown version throws IllegalArgumentException rather than returning an
     * empty page.
     */
    public PaginatedResponse<PackRecord> searchPaginatedPacks(String version, String query, PackPaginationParams params) {
        final Optional<BundleRecord> bundle = findBundleByVersion(version);
        final BundleRecord bundleRecord = bundle.orElseThrow(() -> new IllegalArgumentException(StringUtils.f("No bundle with version '%s' found in the system!", version)));

        return searchPaginatedPacksNew(bundleRecord, null, query, params);
    }

    public PaginatedResponse<PackRecord> searchPaginatedPacksNew(BundleRecord currentBundle, BundleRecord cachedBundle, String query, PackPaginationParams params) {
        // A null current bundle yields an empty page that keeps the requested page and perPage
        // values instead of throwing.
        if (currentBundle == null) {
            return PaginatedResponse.create("packs", PaginatedList.emptyList(params.page(), params.perPage()));
        }

        // Copied into an ArrayList because searchPacks returns an unmodifiable Stream.toList
        // result and dependencies may be appended next.
        List<PackRecord> searchResults = new ArrayList<>(searchPacks(currentBundle, cachedBundle, query));

        // Dependencies are appended after the sorted matches without re-sorting, so they sit at
        // the end of the list and count toward the total and the pagination.
        if (params.includeDeps()) {
            final List<PackRecord> dependencyPacks = getPackDependencies(searchResults, getPackRecordList(currentBundle, cachedBundle));
            searchResults.addAll(dependencyPacks);
        }

        // A perPage of zero or less turns paging off and returns every result; pages are 1-based
        // and anything below 1 acts as page 1, for example perPage 10 and page 3 skip 20 entries
        // and return up to 10.
        final List<PackRecord> paginated = params.perPage() > 0
                ? searchResults.stream()
                .skip((long) params.perPage() * Math.max(0, params.page() - 1))
                .limit(params.perPage())
                .toList()
                : searchResults;

        // The grand total counts every pack of the listed bundle, core packs included, while
        // searchResults excludes core packs, so the grand total can exceed the filtered total even
        // with an empty query.
        long grandTotal = cachedBundle == null
                ? (long) currentBundle.packs().size() + currentBundle.spotlightPacks().size()
                : (long) cachedBundle.packs().size() + cachedBundle.spotlightPacks().size();
        // The total passed here is the size of the matches plus appended dependencies before
        // paging, not the size of the returned page.
        final PaginatedList<PackRecord> packRecords = new PaginatedList<>(paginated, searchResults.size(), params.page(), params.perPage(), grandTotal);
        return PaginatedResponse.create("packs", packRecords);
    }

    public List<PackRecord> searchEnabledPacksForEnabledBundle() {
        // The active bundle is preferred, with the cached one as fallback; when neither exists
        // BundleInstallationException.noActiveBundleFound is thrown.
        final BundleRecord bundle = this.bundleService.getActiveBundle()
                .or(bundleService::getCachedBundle)
                .orElseThrow(BundleInstallationException::noActiveBundleFound);

        // Re-resolves the bundle by its version string and applies an empty query, so every
        // non-core pack is returned whether it is enabled or not.
        return searchPacks(bundle.version(), "");
    }

    public List<PackRecord> searchPacks(String version, String query) {
        final Optional<BundleRecord> bundle = findBundleByVersion(version);
        final BundleRecord bundleRecord = bundle.orElseThrow(() -> new IllegalArgumentException(StringUtils.f("No bundle with version '%s' found in the system!", version)));

        // Lists the bundle on its own, so no pack is flagged new or updatable.
        return searchPacks(bundleRecord, null, query);
    }

    private List<PackRecord> searchPacks(BundleRecord bundleRecord, BundleRecord cachedBundle, String query) {
        // The list comes from the cached bundle when one is given, otherwise from bundleRecord,
        // with enabled and update flags taken from bundleRecord.
        final List<PackRecord> records = getPackRecordList(bundleRecord, cachedBundle);

        // Core packs are always dropped here, and the remaining matches follow
        // PackRecord.comparator's order.
        return records.stream()
                .filter(p -> filterWithQuery(p, query))
                .filter(p -> !p.isCore())
                .sorted(PackRecord.comparator())
                .toList();
    }

    public PaginatedResponse<PackRecord> filterAllPacksPaginated(PackPaginationParams params, FilterPacksParams request) {
        // The deps flag from the pagination params decides whether unfiltered dependency packs are
        // appended to the filtered ones.
        final FilterResult results = filterAllPacks(request, params.includeDeps());
        final List<PackRecord> packs = results.packs();
        // Same paging rule as searchPaginatedPacksNew: perPage of zero or less returns everything,
        // and a page below 1 acts as page 1.
        final List<PackRecord> paginated = params.perPage() > 0
                ? packs.stream()
                .skip((long) params.perPage() * Math.max(0, params.page() - 1))
                .limit(params.perPage())
                .toList()
                : packs;

        // The total is the filtered list including dependencies, while grandTotal is the number of
        // all packs, core ones included, in the listed bundle.
        final PaginatedList<PackRecord> packRecords = new PaginatedList<>(paginated, results.packs().size(), params.page(), params.perPage(), results.grandTotal());
        return PaginatedResponse.create("packs", packRecords);
    }

    public PaginatedResponse<PackRecord> filterPacksForTagPaginated(String tag, int page, int perPage, FilterPacksParams request) {
        // Uses the merged view: the cached bundle's packs compared with the active ones when both
        // exist, otherwise the single bundle present.
        final List<PackRecord> allPacks = getAllPacks();
        List<PackRecord> packsForTag = allPacks
                .stream()
                .filter(p -> this.packContainsTags(p, "tags:" + tag))
                .collect(Collectors.toList());

        // Dependencies are added before the request filters run, so unlike filterAllPacks they
        // must pass the same filters to remain, and the whole result is sorted together.
        packsForTag.addAll(getPackDependencies(packsForTag, allPacks));

        final List<PackRecord> filteredPacks = filterPacks(packsForTag, request);

        final List<PackRecord> paginated = perPage > 0
                ? filteredPacks.stream()
                .skip((long) perPage * Math.max(0, page - 1))
                .limit(perPage)
                .toList()
                : filteredPacks;

        // Here the grand total equals the filtered count, unlike the other listings, where it
        // counts every pack in the bundle.
        final PaginatedList<PackRecord> packRecords = new PaginatedList<>(paginated, filteredPacks.size(), page, perPage, (long) filteredPacks.size());
        return PaginatedResponse.create("packs", packRecords);
    }

    /**
     * Holds the filtered packs, with any appended dependencies, together with the count of every
     * pack in the listed bundle, core packs included.
     */
    public record FilterResult(List<PackRecord> packs, long grandTotal) {
    }

    public FilterResult filterAllPacks(FilterPacksParams filters, boolean includeDeps) {
        List<PackRecord> allPacks = getAllPacks();
        // With no active and no cached bundle the result is empty with a grand total of zero, and
        // the filters are not evaluated.
        if (allPacks.isEmpty()) {
            return new FilterResult(List.of(), 0);
        }
        final List<PackRecord> filteredPacks = filterPacks(allPacks, filters);

        // Dependency packs are appended after filtering, so they can fail the requested filters,
        // such as type or enabled state, and are placed after the sorted matches; core packs are
        // still excluded by getPackDependencies.
        if (includeDeps) {
            final List<PackRecord> dependencyPacks = getPackDependencies(filteredPacks, allPacks);
            filteredPacks.addAll(dependencyPacks);
        }

        // The grand total is the unfiltered pack count, core packs included.
        return new FilterResult(filteredPacks, allPacks.size());
    }

    private List<PackRecord> getAllPacks() {
        BundleRecord activeBundle = bundleService.getActiveBundle().orElse(null);
        BundleRecord cachedBundle = bundleService.getCachedBundle().orElse(null);

        // With only a cached bundle, it becomes the base and the comparison bundle is null, so no
        // pack gets a new or update flag; with neither present the result is an empty list.
        if (activeBundle == null) {
            if (cachedBundle == null) {
                return List.of();
            }
            activeBundle = cachedBundle;
            cachedBundle = null;
        }

        return getPackRecordList(activeBundle, cachedBundle);
    }

    private List<PackRecord> filterPacks(List<PackRecord> allPacks, FilterPacksParams filters) {
        // Lowercased once with a fixed English locale so matching does not depend on the server's
        // default locale.
        final String lowerQuery = filters.query().toLowerCase(Locale.ENGLISH);

        // Each filter treats an empty or null criterion as match-all; the text query checks only
        // title and description, while tags are matched by the separate tags criterion, unlike
        // filterWithQuery.
        return allPacks.stream()
                .filter(p -> org.apache.commons.lang3.StringUtils.isEmpty(filters.type()) || p.type().equals(filters.type()))
                .filter(p -> !p.isCore())
                .filter(p -> filters.enabled() == null || filters.enabled() == p.enabled())
                .filter(p -> org.apache.commons.lang3.StringUtils.isEmpty(lowerQuery)
                        || p.title().toLowerCase(Locale.ENGLISH).contains(lowerQuery)
                        || p.description().toLowerCase(Locale.ENGLISH).contains(lowerQuery)
                )
                .filter(p -> filters.category() == null || filters.category().isEmpty() || filters.category().contains(p.category()))
                .filter(p -> filters.tags() == null || filters.tags().isEmpty() || filters.tags().stream().anyMatch(tag -> this.packContainsTags(p, "tags:" + tag)))
                .filter(p -> filters.inputTypes() == null || filters.inputTypes().isEmpty() || filters.inputTypes().stream().anyMatch(inputType -> p.inputTypes().contains(inputType)))
                .filter(p -> {
                    // With both flags set the two conditions combine with OR, so a pack that is
                    // new but has no update still passes; with neither flag set every pack passes
                    // this step.
                    if (filters.isNew() && filters.updateAvailable()) {
                        return p.isNew() || p.updateAvailable();
                    } else if (filters.isNew()) {
                        return p.isNew();
                    } else if (filters.updateAvailable()) {
                        return p.updateAvailable();
                    }
                    return true;
                })
                .sorted(PackRecord.comparator())
                .collect(Collectors.toList());
    }

    public LatestSummaryResponse latestSummaryResponse() {
        // Both versions are read only for the response; the pack flags below come from
        // getAllPacks, which reads the bundles itself.
        final Optional<BundleRecord> cachedBundle = bundleService.getCachedBundle();
        final Optional<BundleRecord> currentBundle = bundleService.getActiveBundle();

        final FilterPacksParams params = new FilterPacksParams("", List.of(), List.of(), List.of(), true, true, "", null);
        // Dependencies are left out so only filtered, non-core packs are scanned; new and update
        // flags can only be true when both an active and a cached bundle exist, so with a single
        // bundle both summary booleans are false.
        final List<PackRecord> packRecords = filterAllPacks(params, false).packs();

        return new LatestSummaryResponse(
                cachedBundle.map(BundleRecord::version).orElse(null),
                currentBundle.map(BundleRecord::version).orElse(null),
                packRecords.stream().anyMatch(PackRecord::isNew),
                packRecords.stream().anyMatch(PackRecord::updateAvailable)
        );
    }

    public PackFilterOptions filterOptions(FilterOptionsRequest request) {
        // Passes the requested field names straight to the bundle service, which returns the
        // distinct values found for each.
        return bundleService.distinctPackFieldValues(request.fields());
    }

    private boolean filterWithQuery(PackRecord packRecord, String query) {
        // An empty or null query matches everything; otherwise a case-insensitive substring of
        // title or description matches, or the query is read as a "tags:" expression, for example
        // "tags:dns" matches a pack tagged "DNS-logs".
        return (org.apache.commons.lang3.StringUtils.isEmpty(query) ||
                packRecord.title().toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH)) ||
                packRecord.description().toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH)) ||
                packContainsTags(packRecord, query));
    }

    private boolean packContainsTags(PackRecord packRecord, String query) {
        // A new Matcher is created per call because Matcher is not thread-safe, while the compiled
        // Pattern is shared.
        final Matcher tagsMatcher = this.tagsPattern.matcher(query);

        // Only the first "tags:" segment is used; a query without "tags:" always returns false
        // here.
        if (tagsMatcher.find()) {
            final String searchTags = tagsMatcher.group(1).trim();

            // Each comma-separated tag is trimmed and matched as a case-insensitive substring of
            // any pack tag, so " Web " matches "webserver"; a bare "tags:" yields one empty search
            // tag, which matches any pack that has at least one tag.
            for (var searchTag : searchTags.split(",")) {
                if (packRecord.tags().stream().anyMatch(packTag -> packTag.toLowerCase(Locale.ENGLISH).contains(searchTag.trim().toLowerCase(Locale.ENGLISH)))) {
                    return true;
                }
            }
        }

        return false;
    }

    private List<PackRecord> getPackDependencies(List<PackRecord> packs, List<PackRecord> allPacks) {
        // Collects every id required by the given packs; only one level is followed, so if A
        // requires B and B requires C, listing A adds B but not C.
        final Set<String> dependencyPackIds = packs.stream()
                .flatMap(pack -> pack.requirements().stream())
                .collect(Collectors.toSet());

        final Set<String> packIds = packs.stream()
                .map(PackRecord::packId)
                .collect(Collectors.toSet());

        // Returns packs from allPacks in their order that are required, not already present and
        // not core; the result is an unmodifiable list, which callers append into their own lists.
        return allPacks.stream()
                .filter(pack -> !pack.isCore() && !packIds.contains(pack.packId()) && dependencyPackIds.contains(pack.packId()))
                .toList();
    }

    public void installPacksForLatestBundle(Set<String> processingPackIds, Set<String> spotlightPackIds, String authorizationToken, User user, EntityShareRequest shareRequest) throws BundleOperationException {
        final Optional<BundleRecord> cachedBundle = bundleService.getCachedBundle();
        final Optional<BundleRecord> activeBundle = bundleService.getActiveBundle();

        // A cached bundle takes priority over the active one, so once something has been uploaded,
        // installs always target it and pass through bundle activation.
        final BundleRecord effectiveBundle = cachedBundle.or(() -> activeBundle)
                .orElseThrow(() -> new BundleOperationException("An active or cached bundle was not found. Installation cannot continue."));

        // Requested ids unknown to the bundle, not included in it, or incompatible with the
        // running version are dropped silently, for example a request for {a, x} where only a
        // exists and is compatible becomes {a}.
        final Set<String> filteredProcessingPackIds = filterMissingProcessingPacks(effectiveBundle.packs(), processingPackIds);
        final Set<String> filteredSpotlightPackIds = filterMissingSpotlightPacks(effectiveBundle.spotlightPacks(), spotlightPackIds);

        // These parsed versions are used only in the log messages below and are null when the
        // matching bundle is absent.
        final com.github.zafarkhaja.semver.Version cachedVersion = cachedBundle.map(bundleRecord -> IlluminateVersionParser.parse(bundleRecord.version())).orElse(null);
        final com.github.zafarkhaja.semver.Version activeVersion = activeBundle.map(bundleRecord -> IlluminateVersionParser.parse(bundleRecord.version())).orElse(null);

        // With no active bundle the cached one is activated together with the filtered packs.
        if (activeBundle.isEmpty()) {
            LOG.info("Installing new cached Illuminate version [{}].", cachedVersion);

            this.enableBundleWithPacks(effectiveBundle.version(), filteredProcessingPackIds, filteredSpotlightPackIds, authorizationToken, user, shareRequest);
        } else {
            // With both present the cached bundle is activated; enableBundleWithPacks carries over
            // the packs enabled in the current active bundle, and adds the requested ones to them.
            if (cachedBundle.isPresent()) {
                LOG.info("Found a cached Illuminate bundle with a higher version [{}] (previous version [{}]). Upgrading to it.", cachedVersion, activeVersion);

                this.enableBundleWithPacks(effectiveBundle.version(), filteredProcessingPackIds, filteredSpotlightPackIds, authorizationToken, user, shareRequest);
            } else {
                LOG.info("The current version of Illuminate [{}] is the latest available. Performing installation.", activeVersion);

                // With only an active bundle, the packs are installed into it without activation.
                installPacksForBundle(effectiveBundle.version(), filteredProcessingPackIds, filteredSpotlightPackIds, authorizationToken, user, shareRequest);
            }
        }
    }

    public void enablePreviousBundle(String authorizationToken, User user) throws BundleOperationException {
        // A missing previous bundle throws before the active bundle is examined.
        final BundleRecord previousBundle = bundleService.getPreviousBundle()
                .orElseThrow(() -> new BundleOperationException("A previous Illuminate bundle could not be found."));

        final Optional<BundleRecord> activeBundle = bundleService.getActiveBundle();
        if (activeBundle.isPresent()) {
            final com.github.zafarkhaja.semver.Version activeVersion = IlluminateVersionParser.parse(activeBundle.get().version());
            final com.github.zafarkhaja.semver.Version previousVersion = IlluminateVersionParser.parse(previousBundle.version());
            // Versions are compared after parsing rather than as strings; requireNonNull throws
            // NullPointerException when the active version cannot be parsed.
            if (Objects.requireNonNull(activeVersion).equals(previousVersion)) {
                throw new BundleOperationException(StringUtils.f("The bundle version [%s] is already installed.", previousBundle.version()));
            }
        }

        // No extra packs and an empty share request are passed, so the task carries over only the
        // packs enabled in the current active bundle that remain compatible and included in the
        // previous bundle.
        enableBundleWithPacks(previousBundle.version(), Set.of(), Set.of(), authorizationToken, user, EntityShareRequest.EMPTY);
    }

    public PreviousBundleResponse getPreviousBundleVersion() {
        // Returns a response whose version is null when no previous bundle exists, rather than
        // throwing.
        return bundleService.getPreviousBundle()
                .map(bundleRecord -> new PreviousBundleResponse(bundleRecord.version()))
                .orElseGet(() -> new PreviousBundleResponse(null));
    }

    public void enableBundleWithPacks(String version, Set<String> processingPackIds, Set<String> spotlightPackIds, String authorizationToken, User user, EntityShareRequest shareRequest) throws BundleOperationException {
        checkDevelopmentMode();

        // Accepts "active_bundle" as well as real versions; an unknown version throws the JAX-RS
        // NotFoundException rather than BundleOperationException.
        BundleRecord newBundle = findBundleByVersion(version).orElseThrow(() -> new NotFoundException(StringUtils.f("Bundle with version '%s' not found in the system!", version)));

        LOG.debug("Requested to enable bundle version '{}'", version);

        // Processing is paused only when the target bundle has processing packs and spotlights are
        // installed only when it has spotlight packs; activateBundle is always true and indices
        // are never installed by this path.
        InstallTaskParameters params = InstallTaskParameters.builder()
                .authorizationToken(authorizationToken)
                .version(version)
                .packs(processingPackIds)
                .spotlightPacks(spotlightPackIds)
                .pauseProcessing(!newBundle.packs().isEmpty())
                .activateBundle(true)
                .installIndices(false)
                .installSpotlights(!newBundle.spotlightPacks().isEmpty())
                .disablePacks(false)
                .build();

        // Everything in this callback runs when the installer service executes the task, not
        // during this call, so the bundle state it reads is the state at execution time.
        installerService.submitInstallTask(taskFactory.create(params, status -> {
            // Read inside the task, before enableBundleAndMarkPrevious below switches the active
            // bundle, so it still refers to the bundle being replaced.
            final Optional<BundleRecord> activeBundle = bundleService.getActiveBundle();

            status.recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.ACTIVATE_BUNDLE);

            final Set<String> activeProcessingPackIds;
            final Set<String> activeSpotlightPackIds;
            if (activeBundle.isPresent()) {
                BundleRecord bundle = activeBundle.get();
                activeProcessingPackIds = bundle.packs()
                        .stream()
                        .filter(ProcessingPackRecord::enabled)
                        .map(ProcessingPackRecord::packId)
                        .collect(Collectors.toSet());
                // Snapshot of the previously enabled processing ids, taken before the requested
                // ids are merged in, so the newly enabled ones can be computed after activation.
                final Set<String> previouslyEnabledProcessingPackIds = new HashSet<>(activeProcessingPackIds);
                // Enabled packs carry over: the target set is the union of what was enabled in the
                // old bundle and what was requested.
                activeProcessingPackIds.addAll(processingPackIds);
                // Merged ids whose pack in the new bundle is incompatible with the running version
                // or not included in the bundle are dropped; for example previously enabled {a, b}
                // plus requested {c}, with b incompatible in the new bundle, leaves {a, c}.
                Set<String> unsupportedActiveProcessingPackIds = newBundle.packs()
                        .stream()
                        .filter(p -> activeProcessingPackIds
                                .contains(p.packId()) && (!VersionCompatibilityChecker.isCompatibleVersionStrings(p.versionRequirements(), CURRENT_VERSION) || !p.includedInBundle()))
                        .map(ProcessingPackRecord::packId)
                        .collect(Collectors.toSet());
                activeProcessingPackIds.removeAll(unsupportedActiveProcessingPackIds);
                // Only ids that have a record in the new bundle reach the stream update; merged
                // ids the new bundle lacks get no record here.
                Set<ProcessingPackRecord> processingPacks = newBundle.packs()
                        .stream()
                        .filter(p -> activeProcessingPackIds.contains(p.packId()))
                        .collect(Collectors.toSet());
                // Streams are updated before the bundle switch, using the new bundle's records for
                // the surviving packs.
                bundleInstaller.updateStreamsWithProcessingPack(newBundle, processingPacks, user, shareRequest);

                // Enabled spotlight records of the old bundle, used both to carry ids over and to
                // find what must be uninstalled.
                Set<SpotlightPackRecord> activeSpotlightPacks = bundle.spotlightPacks()
                        .stream()
                        .filter(SpotlightPackRecord::enabled)
                        .collect(Collectors.toSet());
                // When the new bundle has no spotlight packs nothing is carried over, although
                // requested ids are still added to the set next.
                activeSpotlightPackIds = newBundle.spotlightPacks().isEmpty()
                        ? new HashSet<>()
                        : activeSpotlightPacks
                        .stream()
                        .map(SpotlightPackRecord::packId)
                        .collect(Collectors.toSet());
                activeSpotlightPackIds.addAll(spotlightPackIds);
                final Set<String> newSpotlightPackIds = newBundle.spotlightPacks()
                        .stream()
                        .map(SpotlightPackRecord::packId)
                        .collect(Collectors.toSet());
                // Spotlight ids in the carried-over or requested set whose pack in the new bundle
                // is incompatible or not included in it.
                final Set<String> unsupportedOrMissingSpotlightIds = newBundle.spotlightPacks()
                        .stream()
                        .filter(p -> activeSpotlightPackIds
                                .contains(p.packId()) && (!VersionCompatibilityChecker.isCompatibleVersionStrings(p.versionRequirements(), CURRENT_VERSION) || !p.includedInBundle()))
                        .map(SpotlightPackRecord::packId)
                        .collect(Collectors.toSet());
                // An old enabled spotlight is uninstalled when the new bundle lacks it or flags it
                // as unsupported; for example old enabled {s1, s2}, with s2 absent from the new
                // bundle, uninstalls s2.
                final Set<SpotlightPackRecord> spotlightsToUninstall = activeSpotlightPacks.stream()
                        .filter(p -> !newSpotlightPackIds.contains(p.packId()) || unsupportedOrMissingSpotlightIds.contains(p.packId()))
                        .collect(Collectors.toSet());
                final Set<String> spotlightIdsToUninstall = spotlightsToUninstall
                        .stream()
                        .map(SpotlightPackRecord::packId)
                        .collect(Collectors.toSet());
                // Removes the uninstalled ids so they are neither marked enabled nor installed
                // again further down.
                activeSpotlightPackIds.removeAll(spotlightIdsToUninstall);

                // Spotlight content is uninstalled before the switch, while those packs still
                // belong to the old bundle's state.
                bundleInstaller.uninstallContentPacksForSpotlights(spotlightsToUninstall);
                // Activation happens only after the stream update and the spotlight uninstall, and
                // before any lookup entity work.
                bundleStateService.enableBundleAndMarkPrevious(version);

                // Receives both bundles and the processing ids dropped as unsupported, so lookup
                // entities can be reconciled between the old and new bundles.
                bundleInstaller.handleNewBundleLookupEntities(bundle, newBundle, unsupportedActiveProcessingPackIds);

                // Lookup entities are installed only for packs that were not enabled before; for
                // example previous {a, b} and final {a, c} installs for {c} alone.
                Set<String> newlyEnabledProcessingPackIds = new HashSet<>(activeProcessingPackIds);
                newlyEnabledProcessingPackIds.removeAll(previouslyEnabledProcessingPackIds);
                bundleInstaller.installLookupEntitiesForPacks(newBundle, newlyEnabledProcessingPackIds);

                LOG.debug("Active bundle found with active processing packs: {} and active spotlight packs: {}", activeProcessingPackIds, activeSpotlightPackIds);
            } else {
                // Without an active bundle the requested ids are used as given, with no
                // compatibility filtering in this branch; installPacksForLatestBundle filters them
                // before calling.
                activeProcessingPackIds = new HashSet<>(processingPackIds);
                activeSpotlightPackIds = new HashSet<>(spotlightPackIds);
                Set<ProcessingPackRecord> processingPacks = newBundle.packs()
                        .stream()
                        .filter(p -> activeProcessingPackIds.contains(p.packId()))
                        .collect(Collectors.toSet());
                bundleInstaller.updateStreamsWithProcessingPack(newBundle, processingPacks, user, shareRequest);
                bundleStateService.enableBundleAndMarkPrevious(version);
                // Every requested processing pack gets its lookup entities, since none were
                // enabled before.
                bundleInstaller.installLookupEntitiesForPacks(newBundle, activeProcessingPackIds);
            }

            Set<String> coreSpotlightPackIds = new HashSet<>();
            // Core spotlight packs are picked only when no spotlight pack ends up selected or
            // carried over, so a first activation without spotlight choices still installs the
            // core ones.
            if (activeSpotlightPackIds.isEmpty()) {
                coreSpotlightPackIds = newBundle.spotlightPacks()
                        .stream()
                        .filter(SpotlightPackRecord::isCore)
                        .map(SpotlightPackRecord::packId)
                        .collect(Collectors.toSet());
            }
            // The activation step is reported complete and the spotlight step started even when
            // nothing below is marked or installed.
            status.recordStatusCompletedSuccess(IlluminateInstallationStatus.ProgressStep.Step.ACTIVATE_BUNDLE);
            status.recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_SPOTLIGHTS);

            if ((!activeProcessingPackIds.isEmpty()
                    || !activeSpotlightPackIds.isEmpty()
                    || !coreSpotlightPackIds.isEmpty())) {
                // Core spotlight ids are not part of the marked sets, so they are installed below
                // without being marked enabled by this call.
                bundleService.markPacksAsEnabled(version, activeProcessingPackIds, activeSpotlightPackIds);

                if ((!activeSpotlightPackIds.isEmpty() || !coreSpotlightPackIds.isEmpty())) {
                    // Core ids are merged into the install set only, after marking has already
                    // happened.
                    activeSpotlightPackIds.addAll(coreSpotlightPackIds);

                    bundleInstaller.installContentPacksForSpotlightIds(activeSpotlightPackIds, user, shareRequest);
                }
            }
            status.recordStatusCompletedSuccess(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_SPOTLIGHTS);

        }));
    }

    /**
     * Installs packs into an existing bundle without activating it; already enabled ids are
     * compared against the active bundle's records, whatever bundleVersion names.
     */
    public void installPacksForBundle(String bundleVersion, Set<String> processingPackIds, Set<String> spotlightPackIds, String authorizationToken, User user, EntityShareRequest shareRequest) throws BundleOperationException {
        checkDevelopmentMode();

        final Optional<BundleRecord> activeBundle = bundleService.getActiveBundle();
        final Set<String> coreSpotlightPacks;
        // Both flags start true and stay true for a category when there is no active bundle, or
        // when that category's request or its records in the active bundle are empty.
        boolean noEnabledSpotlightPacks = true;
        boolean noEnabledProcessingPacks = true;
        Set<String> spotlightPacksToInstall;
        Set<String> processingPacksToInstall;

        if (activeBundle.isPresent()) {
            final List<SpotlightPackRecord> spotlightPackRecords = activeBundle.get().spotlightPacks();
            final List<ProcessingPackRecord> processingPackRecords = activeBundle.get().packs();
            // Core spotlight ids come from the active bundle; without one the set is empty, so no
            // core spotlight can be added.
            coreSpotlightPacks = spotlightPackRecords
                    .stream()
                    .filter(SpotlightPackRecord::isCore)
                    .map(SpotlightPackRecord::packId)
                    .collect(Collectors.toSet());

            // Already enabled spotlight packs are removed from the request only when both the
            // bundle's spotlight list and the request are non-empty; otherwise the request is used
            // unchanged.
            if (!spotlightPackRecords.isEmpty() && !spotlightPackIds.isEmpty()) {
                final Set<String> enabledSpotlightPackIds = spotlightPackRecords
                        .stream()
                        .filter(SpotlightPackRecord::enabled)
                        .map(SpotlightPackRecord::packId)
                        .collect(Collectors.toSet());

                // True only when the active bundle has no enabled spotlight pack at all, which
                // decides, together with the processing flag, whether core spotlights get
                // installed.
                noEnabledSpotlightPacks = enabledSpotlightPackIds.isEmpty();
                spotlightPacksToInstall = spotlightPackIds.stream()
                        .filter(id -> !enabledSpotlightPackIds.contains(id))
                        .collect(Collectors.toSet());
            } else {
                spotlightPacksToInstall = spotlightPackIds;
            }

            if (!processingPackRecords.isEmpty() && !processingPackIds.isEmpty()) {
                final Set<String> enabledProcessingPackIds = processingPackRecords
                        .stream()
                        .filter(ProcessingPackRecord::enabled)
                        .map(ProcessingPackRecord::packId)
                        .collect(Collectors.toSet());

                noEnabledProcessingPacks = enabledProcessingPackIds.isEmpty();

                // For example active enabled {a}, requested {a, b} yields {b}, so only b is marked
                // enabled and installed.
                processingPacksToInstall = processingPackIds
                        .stream()
                        .filter(id -> !enabledProcessingPackIds.contains(id))
                        .collect(Collectors.toSet());

            } else {
                processingPacksToInstall = processingPackIds;
            }
        } else {
            spotlightPacksToInstall = spotlightPackIds;
            coreSpotlightPacks = new HashSet<>();
            processingPacksToInstall = processingPackIds;
        }

        LOG.debug("Requested to enable processing packs {} and spotlight packs {} for version '{}'", processingPackIds, spotlightPackIds, bundleVersion);

        // Core spotlights are added only when neither category has enabled packs; a category whose
        // request was empty keeps its flag true, so a spotlight-only request on a bundle with
        // enabled processing but no enabled spotlights still installs the core ones.
        final boolean installCoreContentPacks = noEnabledProcessingPacks && noEnabledSpotlightPacks;

        // The parameters carry the full requested sets, already enabled ids included; indices are
        // installed and processing paused whenever any processing id is requested, and the bundle
        // is never activated here.
        final InstallTaskParameters params = InstallTaskParameters.builder()
                .authorizationToken(authorizationToken)
                .version(bundleVersion)
                .packs(processingPackIds)
                .spotlightPacks(spotlightPackIds)
                .pauseProcessing(!processingPackIds.isEmpty())
                .activateBundle(false)
                .installIndices(!processingPackIds.isEmpty())
                .installSpotlights(!spotlightPackIds.isEmpty())
                .disablePacks(false)
                .build();


        installerService.submitInstallTask(taskFactory.create(params, status -> {
            // Marks only the ids not already enabled, and does so before any installation step, so
            // the enabled flags are set even when the installer flag below is off.
            bundleService.markPacksAsEnabled(bundleVersion, processingPacksToInstall, spotlightPacksToInstall);

            if (installCoreContentPacks) {
                // Schedule installing logic for all Core spotlight packs once the active bundle is first activated.
                spotlightPacksToInstall.addAll(coreSpotlightPacks);
            }

            // Both the diffed sets and the core spotlights, when added above, go into a single
            // installation request together with the task's status, user and share request.
            if (elasticSearchInstallationEnabled) {
                this.bundleInstaller.installBundle(new BundleInstaller.InstallationRequest(
                        bundleVersion,
                        processingPacksToInstall,
                        spotlightPacksToInstall,
                        status,
                        user,
                        shareRequest
                ));
            } else {
                // The packs stay marked enabled even though no installation step ran.
                LOG.warn("Illuminate Elasticsearch installation is disabled. Skipping automated Elasticsearch installation steps.");
            }
        }));
    }

    public void uninstallPacksForBundle(Set<String> processingPackIds, Set<String> spotlightPackIds, String authorizationToken) throws BundleOperationException {
        checkDevelopmentMode();

        // The bundle is captured at submission time, and the task uses this snapshot, not the
        // active bundle at execution time.
        final BundleRecord bundle = bundleService.getActiveBundle()
                .orElseThrow(BundleInstallationException::noActiveBundleFound);

        LOG.debug("Requested to disable processing packs {} and spotlight packs {} for version '{}'", processingPackIds, spotlightPackIds, bundle.version());


        // disablePacks is true and activateBundle false; processing is paused only when processing
        // ids are given.
        final InstallTaskParameters params = InstallTaskParameters.builder()
                .authorizationToken(authorizationToken)
                .version(bundle.version())
                .packs(processingPackIds)
                .spotlightPacks(spotlightPackIds)
                .pauseProcessing(!processingPackIds.isEmpty())
                .activateBundle(false)
                .installIndices(false)
                .installSpotlights(!spotlightPackIds.isEmpty())
                .disablePacks(true)
                .build();

        installerService.submitInstallTask(taskFactory.create(params, status -> {

            // The spotlight progress step is recorded only when spotlight ids were requested.
            if (!spotlightPackIds.isEmpty()) {
                status.recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_SPOTLIGHTS);

                bundleInstaller.uninstallContentPacksForSpotlightIds(spotlightPackIds);

                status.recordStatusCompletedSuccess(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_SPOTLIGHTS);
            }
            if (!processingPackIds.isEmpty()) {
                // Enabled non-core packs are taken from the snapshot captured at submission.
                List<ProcessingPackRecord> enabledNonCorePacks = bundle.packs().stream().filter(pack -> pack.enabled() && !pack.isCore()).toList();
                // If we are disabling all of the currently enabled Processing Packs, disable the Spotlight Core packs as well and
                // remove associated Content Packs from Graylog.
                if (processingPackIds.containsAll(enabledNonCorePacks.stream().map(ProcessingPackRecord::packId).collect(Collectors.toSet()))) {
                    // Core processing ids are added to the request, so they are removed and marked
                    // disabled along with the rest; with no enabled non-core packs the containsAll
                    // check against the empty set is true, so any non-empty request also disables
                    // the core packs.
                    processingPackIds.addAll(bundle.packs().stream().filter(ProcessingPackRecord::isCore).map(ProcessingPackRecord::packId).toList());
                    final Set<SpotlightPackRecord> coreSpotlightPacks = bundle.spotlightPacks().stream().filter(SpotlightPackRecord::isCore).collect(Collectors.toSet());
                    bundleInstaller.uninstallContentPacksForSpotlights(coreSpotlightPacks);
                }
                // Lookup entities are removed for the final id set, including any core ids added
                // above.
                bundleInstaller.uninstallLookupTableDbEntities(bundle.version(), processingPackIds);
            }

            // Runs even when both sets are empty, and uses the snapshot's version.
            bundleService.markPacksAsDisabled(bundle.version(), processingPackIds, spotlightPackIds);
        }));
    }

    private void checkDevelopmentMode() throws BundleOperationException {
        // Logs and throws the same message; the exception stops the caller before any state
        // changes or task submission.
        if (developmentModeEnabled) {
            LOG.warn(DEV_MODE_MESSAGE);
            throw new BundleOperationException(DEV_MODE_MESSAGE);
        }
    }

    public List<PackRecord> getPackRecordList(BundleRecord activeBundle, BundleRecord cachedBundle) {
        // Packs are listed from the cached bundle when given, otherwise from the active one; the
        // active bundle remains the reference for enabled and update flags either way.
        final BundleRecord bundleToSearch = cachedBundle == null ? activeBundle : cachedBundle;
        // Ids present in the active bundle; a cached pack whose id is absent here gets flagged
        // new.
        final Set<String> processingPackIds = activeBundle.packs()
                .stream()
                .map(ProcessingPackRecord::packId)
                .collect(Collectors.toSet());
        final Set<String> spotlightPackIds = activeBundle.spotlightPacks()
                .stream()
                .map(SpotlightPackRecord::packId)
                .collect(Collectors.toSet());

        // Processing packs come first and spotlight packs are appended after them, so callers sort
        // the combined list; the "core" requirement is stripped from processing packs so it never
        // shows up as a dependency.
        final List<PackRecord> packs = bundleToSearch.packs()
                .stream()
                .map(p -> PackRecord.builder()
                        .type(TYPE_PROCESSING)
                        .description(p.description())
                        .enabled(cachedBundle == null ? p.enabled() : packEnabled(p.packId(), activeBundle))
                        .packId(p.packId())
                        .isCore(p.isCore())
                        .title(p.title())
                        .requirements(p.requiredPacks().stream().filter(req -> !req.equals("core")).toList())
                        .versionRequirements(p.versionRequirements())
                        .tags(p.tags())
                        .version(p.version().toString())
                        .isCompatible(VersionCompatibilityChecker.isCompatibleVersionStrings(p.versionRequirements(), CURRENT_VERSION))
                        .releaseNotes(p.releaseNotes())
                        .updateAvailable(cachedBundle != null && updateAvailableForPack(p.packId(), p.version(), activeBundle))
                        .isNew(cachedBundle != null && !processingPackIds.contains(p.packId()))
                        .category(p.category())
                        .inputTypes(p.inputTypes())
                        .licenseTypes(p.licenseTypes())
                        .includedInBundle(p.includedInBundle())
                        .build())
                .collect(Collectors.toList());

        // For example a cached pack p at 2.0.0 with p enabled at 1.0.0 in the active bundle gets
        // enabled true, updateAvailable true and isNew false, while a cached pack missing from the
        // active bundle gets enabled false, isNew true and updateAvailable false.
        packs.addAll(bundleToSearch.spotlightPacks()
                .stream()
                .map(p -> PackRecord.builder()
                        .type(TYPE_SPOTLIGHT)
                        .description(p.description())
                        .enabled(cachedBundle == null ? p.enabled() : packEnabled(p.packId(), activeBundle))
                        .packId(p.packId())
                        .isCore(p.isCore())
                        .title(p.title())
                        .requirements(p.requiredProcessingPacks())
                        .versionRequirements(p.versionRequirements())
                        .tags(p.tags())
                        .version(p.version().toString())
                        .isCompatible(VersionCompatibilityChecker.isCompatibleVersionStrings(p.versionRequirements(), CURRENT_VERSION))
                        .releaseNotes(p.releaseNotes())
                        .updateAvailable(cachedBundle != null && updateAvailableForPack(p.packId(), p.version(), activeBundle))
                        .isNew(cachedBundle != null && !spotlightPackIds.contains(p.packId()))
                        .category(p.category())
                        .inputTypes(p.inputTypes())
                        .licenseTypes(p.licenseTypes())
                        .includedInBundle(p.includedInBundle())
                        .build())
                .toList());
        return packs;
    }

    private boolean packEnabled(String packId, BundleRecord activeBundle) {
        // Processing packs are searched first, so an id matching both lists takes the processing
        // pack's flag; the spotlight lookup inside orElse is evaluated on every call, and an
        // unknown id gives false.
        return activeBundle.packs().stream()
                .filter(p -> p.packId().equals(packId))
                .findFirst()
                .map(ProcessingPackRecord::enabled)
                .orElse(activeBundle.spotlightPacks().stream()
                        .filter(p -> p.packId().equals(packId))
                        .findFirst()
                        .map(SpotlightPackRecord::enabled)
                        .orElse(false));
    }

    @VisibleForTesting
    boolean updateAvailableForPack(String packId, com.github.zafarkhaja.semver.Version cachedVersion, BundleRecord activeBundle) {
        // Only an enabled pack in the active bundle counts; a disabled or missing pack yields
        // null, and so no update flag.
        final com.github.zafarkhaja.semver.Version activeVersion = activeBundle.packs().stream()
                .filter(p -> p.packId().equals(packId) && p.enabled())
                .findFirst()
                .map(ProcessingPackRecord::version)
                .orElse(activeBundle.spotlightPacks().stream()
                        .filter(p -> p.packId().equals(packId) && p.enabled())
                        .findFirst()
                        .map(SpotlightPackRecord::version)
                        .orElse(null));

        // True only when the cached version is strictly higher, for example 1.2.0 against an
        // enabled 1.1.0; equal versions give false.
        return activeVersion != null && cachedVersion.isHigherThan(activeVersion);
    }

    private Set<String> filterMissingProcessingPacks(List<ProcessingPackRecord> packs, Set<String> requestedIds) {
        // Iterates the bundle's packs rather than the request, so unknown requested ids disappear
        // and the result is always a subset of both.
        return packs.stream()
                .filter(pack -> pack.includedInBundle()
                        && requestedIds.contains(pack.packId())
                        && VersionCompatibilityChecker.isCompatibleVersionStrings(pack.versionRequirements(), CURRENT_VERSION)
                ).map(ProcessingPackRecord::packId)
                .collect(Collectors.toSet());
    }

    private Set<String> filterMissingSpotlightPacks(List<SpotlightPackRecord> packs, Set<String> requestedIds) {
        // Applies the same three conditions to spotlight packs: included in the bundle, requested,
        // and compatible with the running version.
        return packs.stream()
                .filter(pack -> pack.includedInBundle()
                        && requestedIds.contains(pack.packId())
                        && VersionCompatibilityChecker.isCompatibleVersionStrings(pack.versionRequirements(), CURRENT_VERSION)
                ).map(SpotlightPackRecord::packId)
                .collect(Collectors.toSet());
    }

    public IlluminateInstallationStatus getInstallationStatus() {
        // Returns the installer service's status object, which the submitted tasks update through
        // their status callback.
        return installerService.getStatus();
    }
}
