/*
 * Builds the Elasticsearch or OpenSearch index template for one index set from an Illuminate
 * bundle. It picks the bundle named by a running installation, or else the active bundle. It then
 * finds the bundle index whose prefix matches the index set and checks that at least one enabled
 * or currently installing pack needs that index. Finally it reads the template file for the search
 * version and can merge in a fixed mapping. A missing bundle, index or requiring pack raises
 * IgnoreIndexTemplate, while a missing template file raises ElasticsearchException.
 */
package org.zennoren.plugins.illuminate.installation;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleContentResolver;
import org.zennoren.plugins.illuminate.bundle.content.BundleFile;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.bundle.dao.ProcessingPackRecord;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallationStatus;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallerService;
import org.zennoren.plugins.illuminate.util.NestedMapMerger;
import org.graylog2.indexer.ElasticsearchException;
import org.graylog2.indexer.template.IgnoreIndexTemplate;
import org.graylog2.indexer.template.IndexTemplateConfig;
import org.graylog2.indexer.template.IndexTemplateProvider;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.storage.SearchVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IlluminateIndexTemplateProvider implements IndexTemplateProvider<IlluminateIndexTemplate> {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Mapping merged into the index template when the template mapping fix is enabled: maps gl2_message_id as a
     * keyword and gl2_second_sort_field as an alias to it.
     */
    private static final Map<String, Object> GL2_MESSAGE_ID_MAPPING_FIX = Map.of(
            "mappings", Map.of(
                    "properties", Map.of(
                            "gl2_message_id", Map.of("type", "keyword"),
                            "gl2_second_sort_field", Map.of("type", "alias", "path", "gl2_message_id")
                    )
            )
    );

    private final BundleService bundleService;
    private final BundleContentResolver bundleContentResolver;
    private final BundleElasticsearchFileContentReader bundleElasticsearchFileContentReader;
    private final IlluminateInstallerService installerService;
    /**
     * When true, create() merges GL2_MESSAGE_ID_MAPPING_FIX into every template it returns; the
     * value comes from the named injection binding.
     */
    private final boolean applyTemplateMappingFix;

    @Inject
    public IlluminateIndexTemplateProvider(
            final BundleService bundleService,
            final BundleContentResolver bundleContentResolver,
            final BundleElasticsearchFileContentReader bundleElasticsearchFileContentReader,
            final IlluminateInstallerService illuminateInstallerService,
            @Named("illuminate_apply_template_mapping_fix") final boolean applyTemplateMappingFix) {
        this.bundleService = bundleService;
        this.bundleContentResolver = bundleContentResolver;
        this.bundleElasticsearchFileContentReader = bundleElasticsearchFileContentReader;
        this.installerService = illuminateInstallerService;
        this.applyTemplateMappingFix = applyTemplateMappingFix;
    }

    @Nonnull
    @Override
    public IlluminateIndexTemplate create(@Nonnull SearchVersion elasticsearchVersion, @Nonnull IndexTemplateConfig indexSetConfig) throws IgnoreIndexTemplate {
        // The status is read once and reused, both to choose the bundle and to decide which pack
        // titles count as installing, so both decisions see the same snapshot.
        final IlluminateInstallationStatus installStatus = installerService.getStatus();
        final BundleRecord bundle;
        // During an installation the bundle being installed may not be active yet, so it is looked
        // up by the version the status reports.
        if (installStatus.installInProgress()) {
            // Illuminate installation is in progress, read the bundle by version
            final String version = installStatus.illuminateVersion();
            bundle = bundleService.readOneByVersion(version)
                    .orElseThrow(() -> buildIgnoreIndexTemplateException(
                            "No bundle version '" + version + "' has been found in the system!", indexSetConfig));
        } else {
            // Regular Illuminate installation
            bundle = bundleService.getActiveBundle()
                    .orElseThrow(() -> buildIgnoreIndexTemplateException(
                            "No active bundle has been found in the system!", indexSetConfig));
        }
        final String indexSetPrefix = indexSetConfig.indexPrefix();

        logger.debug("Building an index template for bundle version '{}' and index set prefix '{}'. ES version: {}",
                bundle.version(), indexSetPrefix, elasticsearchVersion);
        final BundleContent bundleContent = bundleContentResolver.getBundleContent(bundle.version());
        final BundleMetadata bundleMetadata = bundleContent.readMetadata();

        // The prefix match ignores case, and if several indices share a prefix only the first in
        // metadata order is used.
        final BundleMetadata.Index targetIndex = bundleMetadata.indices().stream()
                .filter(idx -> indexSetPrefix.equalsIgnoreCase(idx.indexSetPrefix()))
                .findFirst()
                .orElseThrow(() -> buildIgnoreIndexTemplateException(StringUtils.f("No index with index prefix '%s' has been found within bundle version '%s'!", indexSetPrefix, bundle.version()), indexSetConfig));

        logger.debug("Index resolved from the bundle metadata: {}", targetIndex);

        // Packs that are currently being installed are checked in addition to the enabled ones.
        final Set<String> packsBeingInstalled = installStatus.installInProgress() ? installStatus.packTitles() : Set.of();
        // Maps each bundle stream id to the index id it writes to, for packs that declare streams
        // instead of indices; Collectors.toMap throws on a duplicate stream id or a null index
        // set.
        final Map<String, String> streamIdToIndexId = bundleMetadata.streams().stream().collect(Collectors.toMap(BundleMetadata.Stream::id, BundleMetadata.Stream::indexSet));
        // A non-empty requiredIndices list takes precedence and requiredStreams is then ignored.
        // For example, a pack with requiredIndices [a] and a stream s1 that maps to index b does
        // not require index b. With neither list set, the pack requires nothing.
        final BiPredicate<ProcessingPackRecord, String> packRequiresIndex = (p, indexId) ->
                (p.requiredIndices() != null && !p.requiredIndices().isEmpty()) ? p.requiredIndices().contains(indexId) :
                        ((p.requiredStreams() != null && !p.requiredStreams().isEmpty()) ? p.requiredStreams().stream().anyMatch(streamId -> indexId.equals(streamIdToIndexId.get(streamId))) : false);

        // A pack counts when it is enabled or its title is in the installing set, so a pack
        // enabled by the current installation keeps its index template.
        boolean hasNoEnabledPacksRequiringIndex = bundle.packs().stream().noneMatch(p -> (p.enabled() || packsBeingInstalled.contains(p.title()))
                && packRequiresIndex.test(p, targetIndex.id()));
        if (hasNoEnabledPacksRequiringIndex) {
            // Raised as IgnoreIndexTemplate, so an index set that no active pack uses gets no
            // Illuminate template; it is not treated as an error.
            throw buildIgnoreIndexTemplateException(StringUtils.f("No enabled pack requires index with prefix '%s'", indexSetPrefix), indexSetConfig);
        }

        // The template file is chosen per search version, so one bundle index can ship different
        // files for different engine versions.
        final BundleFile indexTemplateFile = bundleContent.readIndexTemplate(elasticsearchVersion, targetIndex.indexSetTemplateFile());
        if (indexTemplateFile == null) {
            // Unlike the earlier checks, this is a real error: the metadata names a template that
            // the bundle does not contain for this version.
            throw new ElasticsearchException(StringUtils.f("Failed to find Illuminate index template [%s] for version [%s] in bundle.",
                    targetIndex.indexSetTemplateFile(), elasticsearchVersion));
        }

        logger.debug("Extracted the index template from '{}'", targetIndex.indexSetTitle());
        Map<String, Object> template = bundleElasticsearchFileContentReader.read(indexTemplateFile.data());
        if (this.applyTemplateMappingFix) {
            // The fix map is the second argument, so its gl2_message_id and gl2_second_sort_field
            // entries are merged into whatever mappings the bundle template already has.
            template = NestedMapMerger.mergeMaps(template, GL2_MESSAGE_ID_MAPPING_FIX);
        }

        return new IlluminateIndexTemplate(template);
    }

    private IgnoreIndexTemplate buildIgnoreIndexTemplateException(@Nonnull String message, @Nonnull IndexTemplateConfig indexSetConfig) {
        // Builds the exception from the index set's prefix, template name and template type,
        // passing null when no type is set.
        return new IgnoreIndexTemplate(true, message, indexSetConfig.indexPrefix(), indexSetConfig.indexTemplateName(), indexSetConfig.indexTemplateType().orElse(null));
    }

}
