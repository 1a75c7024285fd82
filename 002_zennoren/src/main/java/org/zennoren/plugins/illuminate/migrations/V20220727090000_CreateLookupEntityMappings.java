package org.zennoren.plugins.illuminate.migrations;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleContentResolver;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.bundle.dao.ProcessingPackRecord;
import org.zennoren.plugins.illuminate.lookup.LookupEntityService;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Illuminate lookup tables used to be served from the bundle itself. This creates the stored
 * lookup tables, caches and data adapters of the enabled packs of the active bundle, with the
 * mappings that tie them to the bundle's ids. Tables whose names are taken are left out with a
 * warning. Runs once.
 */
public class V20220727090000_CreateLookupEntityMappings extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20220727090000_CreateLookupEntityMappings.class);

    private final BundleService bundleService;
    private final BundleContentResolver bundleContentResolver;
    private final LookupEntityService lookupEntityService;
    private final ClusterConfigService clusterConfigService;

    @Inject
    public V20220727090000_CreateLookupEntityMappings(BundleService bundleService,
                                                      BundleContentResolver bundleContentResolver,
                                                      LookupEntityService lookupEntityService,
                                                      ClusterConfigService clusterConfigService) {
        this.bundleService = bundleService;
        this.bundleContentResolver = bundleContentResolver;
        this.lookupEntityService = lookupEntityService;
        this.clusterConfigService = clusterConfigService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2022-07-27T09:00:00Z");
    }

    @Override
    public void upgrade() {
        if (clusterConfigService.get(MigrationCompleted.class) != null) {
            return;
        }
        final Optional<BundleRecord> activeBundle = bundleService.getActiveBundle();
        if (activeBundle.isPresent()) {
            final Set<String> enabledPackIds = activeBundle.get().packs().stream()
                    .filter(ProcessingPackRecord::enabled)
                    .map(ProcessingPackRecord::packId)
                    .collect(Collectors.toSet());
            try {
                final BundleContent content = bundleContentResolver.getBundleContent(activeBundle.get().version());
                lookupEntityService.handleMigration(content.readMetadata(), content.readProcessingContent(), enabledPackIds);
            } catch (Exception e) {
                LOG.error("Could not create the lookup entities of Illuminate bundle {}", activeBundle.get().version(), e);
                return;
            }
        }
        clusterConfigService.write(new MigrationCompleted(activeBundle.map(BundleRecord::version).orElse(null)));
    }

    /** Marks the migration done, naming the bundle whose lookup entities it created (null: none was active). */
    public record MigrationCompleted(@JsonProperty("bundle_version") String bundleVersion) {
    }
}
