/*
 * Reads the index prefixes declared in the active bundle's metadata and lower-cases them. It then
 * walks every stored index set and resaves each one whose prefix is in that set but which lacks
 * the Illuminate template type or the template name built from its prefix. No active bundle means
 * a silent return; unreadable bundle content is logged and also returns before any index set is
 * touched. No completion is recorded, and sets that already match are skipped, so another run
 * saves nothing.
 */
package org.zennoren.plugins.illuminate.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.illuminate.bundle.content.BundleContentResolver;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Index sets made for the indices of the active bundle started from the default index set config,
 * and some kept its template type and name. Each index set whose prefix is one of the bundle's
 * index prefixes gets the Illuminate template type and the name "PREFIX-template", as the installer
 * gives new ones.
 */
public class V20240205130000_FixIlluminateRegularIndexFromDefaults extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20240205130000_FixIlluminateRegularIndexFromDefaults.class);

    private final BundleService bundleService;
    private final BundleContentResolver bundleContentResolver;
    private final IndexSetService indexSetService;

    @Inject
    public V20240205130000_FixIlluminateRegularIndexFromDefaults(BundleService bundleService,
                                                                 BundleContentResolver bundleContentResolver,
                                                                 IndexSetService indexSetService) {
        this.bundleService = bundleService;
        this.bundleContentResolver = bundleContentResolver;
        this.indexSetService = indexSetService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-02-05T13:00:00Z");
    }

    @Override
    public void upgrade() {
        final Optional<BundleRecord> activeBundle = bundleService.getActiveBundle();
        if (activeBundle.isEmpty()) {
            return;
        }
        final Set<String> prefixes;
        try {
            // Lower-casing uses the root locale, so the result does not depend on the server's
            // default language rules.
            prefixes = bundleContentResolver.getBundleContent(activeBundle.get().version()).readMetadata().indices().stream()
                    .map(BundleMetadata.Index::indexSetPrefix)
                    .map(prefix -> prefix.toLowerCase(Locale.ROOT))
                    .collect(Collectors.toSet());
        } catch (Exception e) {
            LOG.error("Could not read the indices of Illuminate bundle {}", activeBundle.get().version(), e);
            return;
        }
        for (IndexSetConfig config : indexSetService.findAll()) {
            // Example: an index set with prefix "illuminate_x" should carry the template name
            // "illuminate_x-template".
            final String templateName = config.indexPrefix() + "-template";
            final boolean illuminateTemplate = config.indexTemplateType()
                    .filter(V20211129190000_FixIlluminateIndexRegularField.ILLUMINATE_TEMPLATE_TYPE::equals).isPresent();
            // The set is resaved when either part differs: a wrong type with the right name, or
            // the right type with another name. Only the type and name change; toBuilder carries
            // over every other setting of the config.
            if (prefixes.contains(config.indexPrefix()) && (!illuminateTemplate || !templateName.equals(config.indexTemplateName()))) {
                indexSetService.save(config.toBuilder()
                        .indexTemplateType(V20211129190000_FixIlluminateIndexRegularField.ILLUMINATE_TEMPLATE_TYPE)
                        .indexTemplateName(templateName)
                        .build());
                LOG.info("Gave index set <{}> the Illuminate index template", config.indexPrefix());
            }
        }
    }
}
