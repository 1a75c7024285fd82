/*
 * Installs, renames, removes and migrates the lookup tables, caches and data adapters that a
 * bundle's packs carry. Each one is saved to the database as a new entity, and a
 * LookupEntityMapping records the bundle's table and adapter ids next to the saved object ids. The
 * public entry points pick their tables through getTargetedLookupTables and build entities with
 * createNewMapping. They then call postBulkEntityUpdates before mappingService.insertMappings, so
 * change events go out before the mappings are stored. Removal always goes through
 * deleteDBEntitiesAndMappings, which reads the mappings first to find the object ids and deletes
 * the mappings last. Its flag decides whether adapter overrides are dropped or kept, so
 * createNewMappings can move kept overrides onto the newly saved adapter.
 */
package org.zennoren.plugins.illuminate.lookup;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.bundle.content.BundleProcessingContent;
import org.zennoren.plugins.illuminate.installation.BundleInstallationException;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateCSVFileDataAdapter;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateOverrideProvider;
import org.zennoren.plugins.illuminate.processing.IlluminateLookupTableServiceFactory;
import org.graylog2.lookup.adapters.CSVFileDataAdapter;
import org.graylog2.lookup.caches.CaffeineLookupCache;
import org.graylog2.lookup.db.DBCacheService;
import org.graylog2.lookup.db.DBDataAdapterService;
import org.graylog2.lookup.db.DBLookupTableService;
import org.graylog2.lookup.dto.CacheDto;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.lookup.dto.LookupTableDto;
import org.graylog2.plugin.lookup.LookupCacheConfiguration;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

public class LookupEntityService {
    private static final Logger LOG = LoggerFactory.getLogger(LookupEntityService.class);
    private final DBLookupTableService dbLookupTableService;
    private final DBDataAdapterService dbDataAdapterService;
    private final DBCacheService dbCacheService;
    /**
     * Links each bundle lookup table id to the object ids of its saved table, cache and adapter;
     * every other method uses it to skip, find, delete or recreate entities.
     */
    private final DBLookupEntityMappingService mappingService;
    /**
     * Holds adapter overrides keyed by the bundle's data adapter id, not by the saved adapter's
     * object id.
     */
    private final IlluminateOverrideProvider overrideService;

    @Inject
    public LookupEntityService(DBLookupTableService dbLookupTableService,
                               DBDataAdapterService dbDataAdapterService,
                               DBCacheService dbCacheService,
                               DBLookupEntityMappingService mappingService,
                               IlluminateOverrideProvider overrideService) {
        this.dbLookupTableService = dbLookupTableService;
        this.dbDataAdapterService = dbDataAdapterService;
        this.dbCacheService = dbCacheService;
        this.mappingService = mappingService;
        this.overrideService = overrideService;
    }

    /**
     * Core packs are included here. Tables that already have a mapping are skipped, so only
     * unmapped ones are created. For example, with targeted tables {a, b, c} where a is already
     * mapped, only b and c are created. If c then hits a name conflict, b's saved entities are
     * deleted, the exception propagates, and no mapping is stored.
     */
    public void installLookupEntities(BundleMetadata metadata,
                                      BundleProcessingContent processingContent,
                                      Set<String> processingPackIds) throws DuplicateEntityException {
        List<LookupEntityMapping> mappings = new ArrayList<>();
        // filter targeted lookup tables to also be core lookupTableDtos if core pack is processes
        Set<LookupTableDto> lookupTables = getTargetedLookupTables(metadata, processingContent, processingPackIds, true);

        // check for redundant fields with existing mapping
        final Set<String> existingMappingIds;
        // The mapping stream is opened in try-with-resources so its underlying cursor is closed
        // once the ids are collected.
        try (final Stream<LookupEntityMapping> mappingStream = mappingService.streamMappingsForIlluminateIds(lookupTables.stream()
                                                                                                  .map(LookupTableDto::id)
                                                                                                  .collect(Collectors.toSet()))) {
            existingMappingIds = mappingStream
                    .map(LookupEntityMapping::lookupTableIlluminateId)
                    .collect(Collectors.toSet());
        }
        lookupTables = lookupTables.stream().filter(lut -> !existingMappingIds.contains(lut.id()))
                .collect(Collectors.toSet());
        // When every targeted table is already mapped, returning here posts no update events and
        // inserts no mappings.
        if (lookupTables.isEmpty()) {
            return;
        }
        for (LookupTableDto lut : lookupTables) {
            try {
                mappings.add(createNewMapping(lut, processingContent));
            } catch (DuplicateEntityException ex) {
                LOG.error("Error installing Illuminate lookup entities", ex);
                // Only entities of tables already added to mappings are removed. The failing table
                // saved nothing, because createNewMapping throws before any save when a name
                // exists.
                rollbackMappings(mappings);
                throw ex;
            }
        }
        // Events are posted for the saved adapters, caches and tables before the mappings that
        // reference them are inserted.
        postBulkEntityUpdates(mappings);
        mappingService.insertMappings(mappings);

    }

    /**
     * Core packs are excluded, so uninstalling a non-core pack leaves core-pack tables alone.
     * Overrides for the removed adapters are deleted too.
     */
    public void uninstallLookupEntities(BundleMetadata metadata,
                                        BundleProcessingContent processingContent,
                                        Set<String> processingPackIds) {
        Set<LookupTableDto> lookupTables = getTargetedLookupTables(metadata, processingContent, processingPackIds, false);
        Set<String> lookupTableIds = lookupTables.stream().map(LookupTableDto::id).collect(Collectors.toSet());
        deleteDBEntitiesAndMappings(lookupTableIds, true);
    }

    /**
     * Deletes the saved cache, adapter and table for every mapping of the given bundle table ids,
     * then deletes those mappings. Ids without a mapping simply produce no entity deletions.
     */
    private void deleteDBEntitiesAndMappings(Set<String> lookupTableIds, boolean deleteOverrides) {
        try (final Stream<LookupEntityMapping> mappingStream = mappingService.streamMappingsForIlluminateIds(lookupTableIds)) {
            mappingStream.forEach(mapping -> {
                LOG.debug("Deleting DB entities for mapping ID: {}", mapping.id());
                dbCacheService.deleteAndPostEventImmutable(mapping.cacheObjectId());
                dbDataAdapterService.deleteAndPostEventImmutable(mapping.dataAdapterObjectId());
                dbLookupTableService.deleteAndPostEventImmutable(mapping.lookupTableObjectId());
                if (deleteOverrides) {
                    // mapping.dataAdapterId() is the bundle's adapter id, the same key
                    // createNewMappings uses to find overrides, so passing false keeps them
                    // available for a later migration.
                    overrideService.deleteAllByAdapterId(mapping.dataAdapterId());
                }
            });
        }
        // The count is of requested table ids, which may exceed the number of mappings actually
        // found.
        LOG.debug("Deleting {} mappings", lookupTableIds.size());
        mappingService.deleteMappingsByIlluminateIds(lookupTableIds);
    }

    /**
     * Compares an old and a new bundle over the same pack ids, excluding core packs. An old table
     * whose id is missing from the new bundle counts as renamed when some new table has the same
     * adapter id and cache id; otherwise it counts as removed. For example, old table x with
     * adapter A and cache C, and new table y with A and C: y is remapped, x's entities and mapping
     * are deleted, and A's overrides are kept and moved to y's new adapter.
     */
    public void handleRenamedAndRemovedTables(BundleContent oldContent,
                                              BundleContent newContent,
                                              Set<String> sharedPackIds) {
        Set<LookupTableDto> oldLookupTables = getTargetedLookupTables(oldContent.readMetadata(), oldContent.readProcessingContent(), sharedPackIds, false);
        Set<LookupTableDto> newLookupTables = getTargetedLookupTables(newContent.readMetadata(), newContent.readProcessingContent(), sharedPackIds, false);
        // The set of new table ids is rebuilt for each old table, so this is quadratic in table
        // count.
        Set<LookupTableDto> renamedOrRemovedTables = oldLookupTables.stream()
                .filter(lut -> !newLookupTables.stream().map(LookupTableDto::id).collect(Collectors.toSet()).contains(lut.id()))
                .collect(Collectors.toSet());
        Set<String> tablesToFullyDelete = new HashSet<>();
        Set<String> tablesToDeleteMappings = new HashSet<>();
        Set<LookupTableDto> newTablesToRemap = new HashSet<>();
        for (LookupTableDto oldLookupTable : renamedOrRemovedTables) {
            // check for renamed table
            Optional<LookupTableDto> renamedLookupTable = newLookupTables.stream()
                    .filter(newLookupTable -> newLookupTable.dataAdapterId().equals(oldLookupTable.dataAdapterId()) && newLookupTable.cacheId().equals(oldLookupTable.cacheId()))
                    .findFirst();
            if (renamedLookupTable.isPresent()) {
                LOG.debug("Found lookup table renamed from {} to {}. Will remap any existing customizations.", oldLookupTable.id(), renamedLookupTable.get().id());
                newTablesToRemap.add(renamedLookupTable.get());
                tablesToDeleteMappings.add(oldLookupTable.id());
            } else {
                tablesToFullyDelete.add(oldLookupTable.id());
            }
        }
        // Old entities must be deleted before recreation. A renamed table shares its adapter and
        // cache ids, and so their names, and createNewMapping rejects any name that already
        // exists.
        if (!newTablesToRemap.isEmpty()) {
            deleteDBEntitiesAndMappings(tablesToDeleteMappings, false);
            // On a name conflict this throws BundleInstallationException after rolling back its
            // own entities. The old mappings are already gone at that point.
            List<LookupEntityMapping> remappedMappings = createNewMappings(newTablesToRemap, newContent.readProcessingContent());
            postBulkEntityUpdates(remappedMappings);
            mappingService.insertMappings(remappedMappings);
        }
        if (!tablesToFullyDelete.isEmpty()) {
            // Removed tables lose their overrides as well, since no new table will take them over.
            deleteDBEntitiesAndMappings(tablesToFullyDelete, true);
        }
    }

    /**
     * Rebuilds every targeted table from the bundle while preserving overrides; core packs are
     * excluded from the targeted set. Any mapped table whose id is not targeted here, whatever
     * pack it came from, is fully deleted with its overrides first.
     */
    public void remapLookupEntities(BundleContent bundleContent, Set<String> packIds) {
        BundleProcessingContent processingContent = bundleContent.readProcessingContent();
        Set<LookupTableDto> lookupTables = getTargetedLookupTables(bundleContent.readMetadata(), processingContent, packIds, false);
        Set<String> lookupTableIds = lookupTables.stream().map(LookupTableDto::id).collect(Collectors.toSet());
        final Set<String> removedLookupTables;
        // All mappings are streamed, not just those for this bundle, so the removed set covers
        // every mapped table outside lookupTableIds.
        try (final Stream<LookupEntityMapping> existingMappingStream = mappingService.streamAll()) {
            removedLookupTables = existingMappingStream
                    .map(LookupEntityMapping::lookupTableIlluminateId)
                    .filter(id -> !lookupTableIds.contains(id))
                    .collect(Collectors.toSet());
        }
        if (!removedLookupTables.isEmpty()) {
            LOG.info("Deleting DB entities and overrides for the following removed lookup tables: {}", removedLookupTables);
            deleteDBEntitiesAndMappings(removedLookupTables, true);
        }
        LOG.info("Deleting existing DB lookup entities and their mappings");
        // delete, but retain overrides
        deleteDBEntitiesAndMappings(lookupTableIds, false);
        List<LookupEntityMapping> newMappings = createNewMappings(lookupTables, processingContent);
        postBulkEntityUpdates(newMappings);
        mappingService.insertMappings(newMappings);
    }

    /**
     * Posts bulk-update events for the saved adapters and caches named in the mappings, then for
     * every saved table that references one of those adapters. An empty list results in calls with
     * empty id sets.
     */
    private void postBulkEntityUpdates(List<LookupEntityMapping> mappings) {
        Set<String> updatedAdapterIds = mappings.stream().map(LookupEntityMapping::dataAdapterObjectId).collect(Collectors.toSet());
        Set<String> updatedCacheIds = mappings.stream().map(LookupEntityMapping::cacheObjectId).collect(Collectors.toSet());
        dbDataAdapterService.postBulkUpdate(updatedAdapterIds);
        dbCacheService.postBulkUpdate(updatedCacheIds);
        final Collection<LookupTableDto> updatedLookupTables;
        // Tables are found by adapter object id rather than from the mappings, so any saved table
        // using one of these adapters is included.
        try (final Stream<LookupTableDto> lookupTableStream = dbLookupTableService.streamByDataAdapterIds(updatedAdapterIds)) {
            updatedLookupTables = lookupTableStream.toList();
        }
        dbLookupTableService.postBulkUpdate(updatedLookupTables);
    }

    /**
     * Creates entities and mappings for each table and moves its existing overrides to the newly
     * saved adapter. On any name conflict, everything created in this call is rolled back and a
     * BundleInstallationException is thrown, so the caller stores no mappings for these tables.
     */
    private List<LookupEntityMapping> createNewMappings(Collection<LookupTableDto> lookupTables,
                                                        BundleProcessingContent processingContent) {
        List<LookupEntityMapping> newMappings = new ArrayList<>();
        try {
            for (LookupTableDto lut : lookupTables) {
                LookupEntityMapping newMapping = createNewMapping(lut, processingContent);
                newMappings.add(newMapping);
                // migrate any existing adapter overrides to this new adapter
                String dataAdapterId = lut.dataAdapterId();
                // Overrides are looked up by the bundle's adapter id, which stays the same across
                // reinstalls, while the saved adapter's object id changes each time.
                Map<String, String> existingDataAdapterOverrides = overrideService.getByAdapterId(dataAdapterId);
                if (!existingDataAdapterOverrides.isEmpty()) {
                    LOG.debug("Deleting {} overrides for adapter {}", existingDataAdapterOverrides.size(), dataAdapterId);
                    // here we delete the old overrides, and copy them over to the new adapter
                    overrideService.deleteAllByAdapterId(dataAdapterId);
                    // The old overrides are deleted first, then reinserted under the same bundle
                    // adapter id together with the new adapter's object id.
                    overrideService.insertOverridesForAdapterId(dataAdapterId, newMapping.dataAdapterObjectId(), false, existingDataAdapterOverrides);
                }
            }
        } catch (DuplicateEntityException ex) {
            rollbackMappings(newMappings);
            LOG.error("Error creating new mappings for Illuminate lookup table entities.", ex);
            throw BundleInstallationException.withMessage(ex.getMessage());
        }
        return newMappings;
    }

    /**
     * Resolves the table's adapter and cache from the bundle by id; a missing one throws
     * BundleInstallationException. Entities are saved only when no adapter, cache or table with
     * the same name exists. Otherwise all conflicts are reported together: if the adapter and
     * table exist, the message lists "data adapter 'n1', lookup table 'n2'".
     */
    private LookupEntityMapping createNewMapping(LookupTableDto lut,
                                                 BundleProcessingContent processingContent) throws DuplicateEntityException {
        DataAdapterDto adapter = processingContent.findDataAdapter(lut.dataAdapterId())
                .orElseThrow(() -> BundleInstallationException.cannotInstallLookupTable(
                        f("Unable to find data adapter with ID [%s] for lookup table [%s]",
                                lut.dataAdapterId(), lut.id())));
        CacheDto cache = processingContent.findCache(lut.cacheId())
                .orElseThrow(() -> BundleInstallationException.cannotInstallLookupTable(
                        f("Unable to find cache with ID [%s] for lookup table [%s]",
                                lut.cacheId(), lut.id())));
        LookupDataAdapterConfiguration config = adapter.config();

        // remap paths for CSV adapters
        if (IlluminateLookupTableServiceFactory.isCsvAdapter(adapter)) {
            // CSV adapter configs are replaced with the remapped config before saving; other
            // adapter types keep their bundle config unchanged.
            config = IlluminateLookupTableServiceFactory.remapCSVAdapterConfig((CSVFileDataAdapter.Config) adapter.config());
        }
        // Existence is checked by name, so a same-named entity created outside this service also
        // counts as a conflict.
        DataAdapterDto existingAdapter = dbDataAdapterService.get(adapter.name()).orElse(null);
        CacheDto existingCache = dbCacheService.get(cache.name()).orElse(null);
        LookupTableDto existingLookupTable = dbLookupTableService.get(lut.name()).orElse(null);
        // If neither DTO exists, create and save them to DB
        if (existingAdapter == null && existingCache == null && existingLookupTable == null) {
            DataAdapterDto newAdapter = dbDataAdapterService.save(transformDataAdapterDto(adapter, config));
            // The cache is saved after the adapter because its config conversion needs the new
            // adapter id.
            CacheDto newCache = dbCacheService.save(transformCacheDto(cache, newAdapter.id()));
            // The table is saved last, referencing the new cache and adapter ids. requireNonNull
            // throws NullPointerException if the adapter save returned no id.
            LookupTableDto newLookupTable = dbLookupTableService.save(transformLookupTableDto(newCache.id(), Objects.requireNonNull(newAdapter.id()), lut));
            // Stores the bundle's table and adapter ids alongside the three new object ids, so
            // later calls can find both the entities and the overrides.
            return createMapping(lut.id(), lut.dataAdapterId(), newLookupTable.id(), newCache.id(), newAdapter.id());
        }
        // If any exist, we have a conflict and need to throw an exception
        List<String> duplicates = new ArrayList<>();
        if (existingAdapter != null) {
            duplicates.add(f("data adapter '%s'", existingAdapter.name()));
        }
        if (existingCache != null) {
            duplicates.add(f("cache '%s'", existingCache.name()));
        }
        if (existingLookupTable != null) {
            duplicates.add(f("lookup table '%s'", existingLookupTable.name()));
        }
        String errorMessage = f("Unable to install lookup table '%s'. Entities [%s] already exist. Delete or rename them and try this action again.",
                lut.name(), String.join(", ", duplicates));
        throw new DuplicateEntityException(errorMessage);
    }

    /**
     * Deletes in the reverse of creation order: table, then cache, then adapter. Mappings and
     * overrides are not touched, since they are handled by the callers.
     */
    private void rollbackMappings(List<LookupEntityMapping> mappings) {
        for (LookupEntityMapping mapping : mappings) {
            dbLookupTableService.deleteAndPostEventImmutable(mapping.lookupTableObjectId());
            dbCacheService.deleteAndPostEventImmutable(mapping.cacheObjectId());
            dbDataAdapterService.deleteAndPostEventImmutable(mapping.dataAdapterObjectId());
        }
    }

    /**
     * @param includeCorePacks - setting true results in including core pack lookup tables. False otherwise.
     * @return - returns the targeted lookup tables for the requested operation (install, uninstall, etc...)
     */
    private Set<LookupTableDto> getTargetedLookupTables(BundleMetadata metadata,
                                                        BundleProcessingContent processingContent,
                                                        Set<String> processingPackIds,
                                                        boolean includeCorePacks) {
        // Picks packs whose id is in processingPackIds, or any core pack when includeCorePacks is
        // true, and gathers their table ids. For example, pack p1 has tables a and b, core pack c1
        // has table c, and processingPackIds is {p1}: true gives {a, b, c}, false gives {a, b}.
        // Ids with no table in the processing content are dropped.
        Set<String> lookupTables = metadata.streamPacksIncludedInBundle()
                .filter(pack -> processingPackIds.contains(pack.id()) || (includeCorePacks && pack.isCore()))
                .flatMap(pack -> pack.lookupTables().stream())
                .collect(Collectors.toSet());
        return processingContent.lookupTables()
                .stream()
                .filter(lut -> lookupTables.contains(lut.id()))
                .collect(Collectors.toSet());
    }

    private LookupEntityMapping createMapping(String lookupTableId,
                                              String adapterId,
                                              String lutObjectId,
                                              String cacheObjectId,
                                              String adapterObjectId) {
        return LookupEntityMapping.builder()
                .lookupTableIlluminateId(lookupTableId)
                .lookupTableObjectId(lutObjectId)
                .cacheObjectId(cacheObjectId)
                .dataAdapterId(adapterId)
                .dataAdapterObjectId(adapterObjectId)
                .build();

    }

    /**
     * Builds a new DTO without the bundle's id, pointing at the saved cache and adapter, with
     * scope ILLUMINATE.
     */
    private LookupTableDto transformLookupTableDto(String cacheId, String adapterId, LookupTableDto lut) {
        return LookupTableDto.builder()
                .title(lut.title())
                .description(lut.description())
                .name(lut.name())
                .cacheId(cacheId)
                .dataAdapterId(adapterId)
                .defaultSingleValueType(lut.defaultSingleValueType())
                .defaultSingleValue(lut.defaultSingleValue())
                .defaultMultiValueType(lut.defaultMultiValueType())
                .defaultMultiValue(lut.defaultMultiValue())
                .scope("ILLUMINATE")
                .build();
    }

    /**
     * Only Caffeine cache configs are converted, using the new adapter id; any other config is
     * copied as is.
     */
    private CacheDto transformCacheDto(CacheDto cache, String adapterId) {
        LookupCacheConfiguration config = cache.config();
        if (config instanceof CaffeineLookupCache.Config oldConfig) {
            config = IlluminateLookupTableServiceFactory.convertCacheConfig(oldConfig, adapterId);
        }
        return CacheDto.builder()
                .title(cache.title())
                .description(cache.description())
                .name(cache.name())
                .config(config)
                .scope("ILLUMINATE")
                .build();
    }

    private DataAdapterDto transformDataAdapterDto(DataAdapterDto adapter, LookupDataAdapterConfiguration config) {
        return DataAdapterDto.builder()
                .title(adapter.title())
                .description(adapter.description())
                .name(adapter.name())
                .config(config)
                .scope("ILLUMINATE")
                .build();
    }

    /**
     * Unlike installLookupEntities, existing mappings are not consulted, and a name conflict is
     * only logged. The table is skipped and the loop goes on with the rest. A bundle table whose
     * cache or adapter is missing throws IllegalStateException and stops the migration before any
     * mapping is inserted, though tables created earlier in the loop stay saved.
     */
    public void handleMigration(BundleMetadata metadata,
                                BundleProcessingContent processingContent,
                                Set<String> enabledPackIds) {
        // check for existing entities first, so conflicts are only warned about
        Set<LookupTableDto> enabledLookupTables = getTargetedLookupTables(metadata, processingContent, enabledPackIds, true);
        List<LookupEntityMapping> mappings = new ArrayList<>();

        for (LookupTableDto illuminateLUT : enabledLookupTables) {
            Optional<LookupTableDto> existingLUT = dbLookupTableService.get(illuminateLUT.name());
            CacheDto illuminateCache = processingContent.findCache(illuminateLUT.cacheId())
                    .orElseThrow(() -> new IllegalStateException(
                            f("Invalid bundle: no cache with ID %s for Illuminate look up table %s.",
                                    illuminateLUT.cacheId(), illuminateLUT.name())));
            DataAdapterDto illuminateAdapter = processingContent.findDataAdapter(illuminateLUT.dataAdapterId())
                    .orElseThrow(() -> new IllegalStateException(
                            f("Invalid bundle: no data adapter with ID %s for Illuminate look up table %s.",
                                    illuminateLUT.dataAdapterId(), illuminateLUT.name())));
            // These are the same three names createNewMapping checks, so a table reaching the else
            // branch normally passes that check.
            Optional<CacheDto> existingCache = dbCacheService.get(illuminateCache.name());
            Optional<DataAdapterDto> existingDataAdapter = dbDataAdapterService.get(illuminateAdapter.name());
            List<String> existingEntities = new ArrayList<>();
            existingLUT.ifPresent(lookupTableDto -> existingEntities.add(f("lookup table '%s'", lookupTableDto.name())));
            existingCache.ifPresent(cacheDto -> existingEntities.add(f("cache '%s'", cacheDto.name())));
            existingDataAdapter.ifPresent(adapterDto -> existingEntities.add(f("data adapter '%s'", adapterDto.name())));
            if (!existingEntities.isEmpty()) {
                LOG.warn("Illuminate lookup entities [{}] already exist. Rename or delete them, then disable, and re-enable the corresponding Illuminate pack.",
                        String.join(", ", existingEntities));
            } else {
                try {
                    mappings.add(createNewMapping(illuminateLUT, processingContent));
                } catch (DuplicateEntityException ignored) {
                    // checked for this above, and warned users
                }
            }
        }
        // Runs even when nothing was created, and then posts empty bulk updates and inserts an
        // empty list.
        postBulkEntityUpdates(mappings);
        mappingService.insertMappings(mappings);
    }

    /**
     * Rewrites the stored path of each saved Illuminate CSV adapter that belongs to an enabled
     * table, core packs included, by removing illuminateDataDir from it.
     */
    public void handleRemappingMigration(String illuminateDataDir,
                                         BundleMetadata metadata,
                                         BundleProcessingContent processingContent,
                                         Set<String> enabledPackIds) {
        Set<String> enabledLookupTablesId = getTargetedLookupTables(metadata, processingContent, enabledPackIds, true)
                .stream()
                .map(LookupTableDto::id).collect(Collectors.toSet());
        final Set<String> dataAdapterIds;
        // Mappings give the saved adapter object ids, which are then loaded from the database to
        // read their current configs.
        try (final var mappingStream = mappingService.streamMappingsForIlluminateIds(enabledLookupTablesId)) {
            dataAdapterIds = mappingStream.map(LookupEntityMapping::dataAdapterObjectId).collect(Collectors.toSet());
        }

        final Set<DataAdapterDto> csvAdapters;
        try (final var dataAdapterStream = dbDataAdapterService.streamByIds(dataAdapterIds)) {
            csvAdapters = dataAdapterStream.filter(IlluminateLookupTableServiceFactory::isIlluminateCsvAdapter)
                    .collect(Collectors.toSet());
        }
        LOG.debug("Remapping paths for {} existing Illuminate CSV data adapters", csvAdapters.size());
        for (DataAdapterDto dto : csvAdapters) {
            IlluminateCSVFileDataAdapter.Config existingConfig = (IlluminateCSVFileDataAdapter.Config) dto.config();
            // String.replace removes every occurrence of the directory, not only a leading one.
            // For example, with directory "/data/ill", the path "/data/ill/lookup/x.csv" becomes
            // "/lookup/x.csv".
            String remappedPath = existingConfig.path().replace(illuminateDataDir, "");
            LOG.debug("Remapping [{}] data adapter's old path [{}] to new path [{}]", dto.name(), existingConfig.path(), remappedPath);

            // this just replaces the base path with nothing
            IlluminateCSVFileDataAdapter.Config newConfig = existingConfig.toBuilder()
                    .path(remappedPath)
                    .build();
            // now build a new adapter DTO based on this
            DataAdapterDto newAdapter = DataAdapterDto.builder()
                    .id(dto.id())
                    .title(dto.title())
                    .description(dto.description())
                    .name(dto.name())
                    .config(newConfig)
                    .scope("ILLUMINATE")
                    .build();
            dbDataAdapterService.forceSave(newAdapter);
        }
    }
}
