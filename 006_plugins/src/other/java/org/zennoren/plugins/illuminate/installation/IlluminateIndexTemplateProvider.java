/*
 * Supplies the index template for index sets from the currently active bundle. create finds the
 * active bundle record and reads its content, then picks the metadata index whose prefix matches
 * the set's prefix ignoring case. It checks that at least one enabled pack requires that index,
 * then reads and parses the template file for the given search version. Each failed step is
 * reported as an IgnoreIndexTemplate built from the set's prefix, template name and template type.
 */
package org.zennoren.plugins.illuminate.installation;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleContentResolver;
import org.zennoren.plugins.illuminate.bundle.content.BundleFile;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.bundle.dao.BundleDao;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.graylog2.indexer.IgnoreIndexTemplate;
import org.graylog2.indexer.IndexMappingTemplate;
import org.graylog2.indexer.IndexTemplateProvider;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.storage.SearchVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

public class IlluminateIndexTemplateProvider implements IndexTemplateProvider {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * BundleInstaller stores this value as the template type of the sets it creates or migrates
     * and filters on it when it looks sets up by prefix.
     */
    public static final String ILLUMINATE_INDEX_TEMPLATE_TYPE = "illuminate_content";

    private final BundleDao bundleDao;
    private final BundleContentResolver bundleContentResolver;
    private final BundleElasticsearchFileContentReader bundleElasticsearchFileContentReader;

    @Inject
    public IlluminateIndexTemplateProvider(BundleDao bundleDao, BundleContentResolver bundleContentResolver, BundleElasticsearchFileContentReader bundleElasticsearchFileContentReader) {
        this.bundleDao = bundleDao;
        this.bundleContentResolver = bundleContentResolver;
        this.bundleElasticsearchFileContentReader = bundleElasticsearchFileContentReader;
    }

    @Nonnull
    @Override
    public IndexMappingTemplate create(@Nonnull SearchVersion elasticsearchVersion, @Nonnull IndexSetConfig indexSetConfig) throws IgnoreIndexTemplate {
        final BundleRecord activeBundle = bundleDao.getActiveBundle()
                .orElseThrow(() -> buildIgnoreIndexTemplateException("No active bundle has been found in the system!", indexSetConfig));

        final String indexSetPrefix = indexSetConfig.indexPrefix();

        logger.debug("Building an index template for bundle version '{}' and index set prefix '{}'. ES version: {}", activeBundle
                .version(), indexSetPrefix, elasticsearchVersion);

        final BundleContent bundleContent = bundleContentResolver.getBundleContent(activeBundle.version());

        final BundleMetadata.Index targetIndex = bundleContent.readMetadata().indices()
                .stream()
                .filter(idx -> indexSetPrefix.equalsIgnoreCase(idx.indexSetPrefix()))
                .findFirst()
                .orElseThrow(() -> buildIgnoreIndexTemplateException(f("No index with index prefix '%s' has been found within bundle version '%s'!", indexSetPrefix, activeBundle.version()), indexSetConfig));

        logger.debug("Index resolved from the bundle metadata: {}", targetIndex);

        // Unlike installation, which goes by the requested pack ids, this goes by the enabled flag
        // of each pack in the active bundle record; a set whose index no enabled pack needs gets
        // no template.
        final boolean hasNoEnabledPacksRequiringIndex = activeBundle.packs()
                .stream()
                .noneMatch(p -> p.enabled() && p.requiredIndices().contains(targetIndex.id()));

        if (hasNoEnabledPacksRequiringIndex) {
            throw buildIgnoreIndexTemplateException(f("No enabled pack requires index with prefix '%s'", indexSetPrefix), indexSetConfig);
        }

        // The search version selects which variant of the template file is read.
        final BundleFile indexTemplateFile = bundleContent.readIndexTemplate(elasticsearchVersion, targetIndex.indexSetTemplateFile());

        logger.debug("Extracted the index template from '{}'", targetIndex.indexSetTitle());

        final Map<String, Object> template = bundleElasticsearchFileContentReader.read(indexTemplateFile.data());

        return new IlluminateIndexTemplate(template);
    }

    private IgnoreIndexTemplate buildIgnoreIndexTemplateException(@Nonnull String message, @Nonnull IndexSetConfig indexSetConfig) {
        // The template type is passed as null when the config has none.
        return new IgnoreIndexTemplate(true, message, indexSetConfig.indexPrefix(), indexSetConfig.indexTemplateName(), indexSetConfig.indexTemplateType().orElse(null));
    }
}
