/*
 * Builds the processing content Illuminate actually uses. It reads all processing content from the
 * active bundle, works out which packs are enabled, and keeps only the lookup tables, data
 * adapters, caches, pipeline groups and pipelines those packs reach. The result is computed once
 * per startUp and held in an AtomicReference for get(), which throws through getAndValidate before
 * the first start or after shutDown. In development mode every pack in the bundle metadata counts
 * as enabled; otherwise the enabled flags on the bundle record decide.
 */
package org.zennoren.plugins.illuminate.processing.state;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.bundle.content.BundleProcessingContent;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.ProcessingPackRecord;
import org.graylog2.database.MongoEntity;
import org.graylog2.lookup.dto.CacheDto;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.lookup.dto.LookupTableDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ProcessingContentProvider implements ProcessingConfigurationProvider<BundleProcessingContent> {
    
    private static final Logger LOG = LoggerFactory.getLogger(ProcessingContentProvider.class);
    private final boolean developmentModeEnabled;
    private final AtomicReference<BundleProcessingContent> latestState;

    @Inject
    public ProcessingContentProvider(@Named("illuminate_development_mode_enabled") boolean developmentModeEnabled) {
        this.developmentModeEnabled = developmentModeEnabled;
        this.latestState = new AtomicReference<>();
    }

    @Override
    public BundleProcessingContent get() {
        return getAndValidate(latestState);
    }

    @Override
    public void startUp(BundleRecord activeBundle, BundleContent activeBundleContent) {
        reload(activeBundle, activeBundleContent);
        LOG.debug("Started ProcessingContentProvider successfully.");
    }

    @Override
    public void shutDown() {
        latestState.set(null);
    }

    private void reload(BundleRecord activeBundle, BundleContent activeBundleContent) {
        latestState.set(loadConfig(activeBundle, activeBundleContent));
    }

    private BundleProcessingContent loadConfig(BundleRecord activeBundle, BundleContent activeBundleContent) {
        // This read happens outside the try, so an exception here propagates out of startUp, while
        // a failure computing enabled ids below yields empty content instead.
        final BundleProcessingContent allProcessingContent = activeBundleContent.readProcessingContent();

        final Set<String> enabledPackIds;

        try {
            enabledPackIds = enabledPackIds(activeBundle, activeBundleContent.readMetadata());
        } catch (Exception e) {
            LOG.warn("An exception occurred while fetching enabled pack ids!", e);
            return BundleProcessingContent.builder().build();
        }
        // An empty set is only warned about here; filterProcessingContent then returns empty
        // content for it.
        if (enabledPackIds.isEmpty()) {
            LOG.warn("An Illuminate bundle is installed, but no packs are enabled.");
        }

        return filterProcessingContent(allProcessingContent, activeBundleContent.readMetadata(), enabledPackIds);
    }

    /**
     * Gets the pack ids which are enabled. In development mode, all packs of the bundle content count as enabled.
     *
     * @return The ids of all enabled packs
     */
    private Set<String> enabledPackIds(BundleRecord activeBundle, BundleMetadata activeBundleContentMetadata) {
        // The record is null in development mode, so this branch must not touch activeBundle.
        if (developmentModeEnabled) {
            return activeBundleContentMetadata.packs().stream()
                    .map(BundleMetadata.Pack::id)
                    .collect(Collectors.toSet());
        } else {
            // Packs are matched by packId. A pack enabled on the record but absent from the
            // content metadata is dropped later in filterProcessingContent.
            return activeBundle.packs()
                    .stream().filter(ProcessingPackRecord::enabled)
                    .map(ProcessingPackRecord::packId).collect(Collectors.toSet());
        }
    }

    /**
     * Filters out the processing elements from BundleProcessingContent based on the provided pack id set.
     */
    static BundleProcessingContent filterProcessingContent(BundleProcessingContent processingContent, BundleMetadata bundleMetadata, Set<String> enablePackIds) {
       
        // collect all the enabled packs by their ids
        final Set<BundleMetadata.Pack> enabledPacks = bundleMetadata.streamPacksIncludedInBundle()
                .filter(p -> enablePackIds.contains(p.id()))
                .collect(Collectors.toSet());
        
        // With no matching pack, the core packs are not added either, so enabled core packs alone
        // produce empty content.
        if (enabledPacks.isEmpty()) {
            LOG.debug("No Illuminate packs are enabled.");
            return BundleProcessingContent.builder().build();
        } 

        // add the "core" illuminate pack, if installed.
        enabledPacks.addAll(bundleMetadata.streamPacksIncludedInBundle()
                .filter(BundleMetadata.Pack::isCore)
                .collect(Collectors.toSet()));

        final BundleProcessingContent.Builder contentBuilder = BundleProcessingContent.builder();


        // LOOKUP TABLES

        final Set<String> enabledPackLookupTableIds = enabledPacks.stream().flatMap(p -> p.lookupTables().stream())
                .collect(Collectors.toSet());

        // Example: enabled ids {a}, where pack a lists lookup table lt1 and core pack c lists lt2.
        // enabledPacks becomes {a, c}, the id set becomes {lt1, lt2}, and only content tables with
        // those ids survive.
        final Set<LookupTableDto> enabledLookupTables = processingContent.lookupTables().stream()
                .filter(lt -> enabledPackLookupTableIds.contains(lt.id()))
                .collect(Collectors.toSet());
        contentBuilder.lookupTables(enabledLookupTables);

        // The guard skips building id sets for the message when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Enabled lookup table ids: [{}]", enabledLookupTables.stream().map(MongoEntity::id).collect(Collectors.toSet()));
        }

        // ADAPTERS

        final Set<DataAdapterDto> adapters = processingContent.lookupDataAdapters().stream()
                .filter(adapter -> enabledLookupTables.stream().anyMatch(lt -> lt.dataAdapterId().equals(adapter.id())))
                .collect(Collectors.toSet());
        // Adapters and caches are never chosen from pack metadata directly. One is kept only if at
        // least one kept lookup table references its id, so an adapter shared by several tables
        // appears once.
        contentBuilder.lookupDataAdapters(adapters);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Enabled adapters ids: [{}]", adapters.stream().map(MongoEntity::id).collect(Collectors.toSet()));
        }

        // CACHES

        final Set<CacheDto> caches = processingContent.lookupCaches().stream()
                .filter(cache -> enabledLookupTables.stream().anyMatch(lt -> lt.cacheId().equals(cache.id())))
                .collect(Collectors.toSet());
        contentBuilder.lookupCaches(caches);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Enabled cache ids: [{}]", caches.stream().map(MongoEntity::id).collect(Collectors.toSet()));
        }


        // PIPELINE GROUPS

        // filter pipeline groups for enabled packs
        final Set<String> enabledPipelineGroupIds = enabledPacks.stream().filter(p -> Objects.nonNull(p.pipelineGroups()))
                .flatMap(p -> p.pipelineGroups().stream())
                .collect(Collectors.toSet());

        // Logged before the root groups are added below, so this list omits them.
        LOG.debug("Enabled pipeline group ids: [{}]", enabledPipelineGroupIds);

        // also include the root pipeline group of each enabled pack
        enabledPipelineGroupIds
                .addAll(enabledPacks.stream().map(BundleMetadata.Pack::rootPipelineGroup).collect(Collectors.toSet()));

        // Groups match on both the listed ids and each enabled pack's root group, core packs
        // included. A pack with null pipelineGroups contributes only its root.
        final Set<BundleProcessingContent.PipelineGroup> enabledPipelineGroups = processingContent.pipelineGroups().stream()
                .filter(pg -> enabledPipelineGroupIds.contains(pg.id()))
                .collect(Collectors.toSet());
        contentBuilder.pipelineGroups(enabledPipelineGroups);


        // PIPELINES

        final Set<String> enabledPipelineIds = enabledPipelineGroups.stream().flatMap(pg -> pg.pipelines().stream())
                .collect(Collectors.toSet());
        // The early return above guarantees at least one enabled pack, so an empty set here means
        // the kept groups list no pipelines.
        if (enabledPipelineIds.isEmpty()) {
            LOG.warn("At least one Illuminate pack is enabled, but it contains no pipelines.");
        }
        LOG.debug("Enabled pipeline ids [{}]", enabledPipelineIds);

        // Example: if the kept groups list p1 and p2, only content pipelines with ids p1 or p2 are
        // kept; a pipeline no kept group lists is dropped.
        contentBuilder.pipelines(processingContent.pipelines().stream()
                .filter(p -> enabledPipelineIds.contains(p.id()))
                .collect(Collectors.toSet()));

        // Rules are passed through unfiltered, so every rule in the bundle content reaches the
        // result regardless of which packs are enabled.
        contentBuilder.rules(processingContent.rules());

        return contentBuilder.build();
    }

}
