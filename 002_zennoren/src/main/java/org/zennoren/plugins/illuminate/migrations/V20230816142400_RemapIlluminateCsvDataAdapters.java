/*
 * Once per cluster, hands the stored CSV data adapters of the active bundle's enabled packs to the
 * lookup entity service for remapping. upgrade first checks the cluster-config completion record.
 * It then collects the enabled pack ids and loads the bundle content for the active version. It
 * passes the config directory string, the metadata, the processing content and the ids to the
 * service, which does the rewriting. The completion record is written only after that call
 * succeeds, or when no bundle is active.
 */
package org.zennoren.plugins.illuminate.migrations;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.file.Path;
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
 * Illuminate CSV data adapters used to hold the path of their file on disk, under the Illuminate
 * config directory. The file is now read from the bundle, so this removes that directory from the
 * stored paths of the adapters of the enabled packs of the active bundle. Runs once.
 */
public class V20230816142400_RemapIlluminateCsvDataAdapters extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20230816142400_RemapIlluminateCsvDataAdapters.class);

    private final BundleService bundleService;
    private final BundleContentResolver bundleContentResolver;
    private final LookupEntityService lookupEntityService;
    private final ClusterConfigService clusterConfigService;
    /**
     * Injected by name, and only its string form is used: it goes to the lookup entity service as
     * the prefix to strip.
     */
    private final Path configDirectory;

    @Inject
    public V20230816142400_RemapIlluminateCsvDataAdapters(BundleService bundleService,
                                                      BundleContentResolver bundleContentResolver,
                                                      LookupEntityService lookupEntityService,
                                                      ClusterConfigService clusterConfigService,
                                                      @Named("illuminate_config_directory") Path configDirectory) {
        this.bundleService = bundleService;
        this.bundleContentResolver = bundleContentResolver;
        this.lookupEntityService = lookupEntityService;
        this.clusterConfigService = clusterConfigService;
        this.configDirectory = configDirectory;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-08-16T14:24:00Z");
    }

    @Override
    public void upgrade() {
        // Any stored completion record ends the run, whatever bundle version it names, so a bundle
        // activated later is not remapped by this migration.
        if (clusterConfigService.get(MigrationCompleted.class) != null) {
            return;
        }
        final Optional<BundleRecord> activeBundle = bundleService.getActiveBundle();
        if (activeBundle.isPresent()) {
            // Only enabled packs count, and duplicate ids collapse in the set. An empty set is
            // still passed on when no pack is enabled.
            final Set<String> enabledPackIds = activeBundle.get().packs().stream()
                    .filter(ProcessingPackRecord::enabled)
                    .map(ProcessingPackRecord::packId)
                    .collect(Collectors.toSet());
            try {
                final BundleContent content = bundleContentResolver.getBundleContent(activeBundle.get().version());
                lookupEntityService.handleRemappingMigration(configDirectory.toString(), content.readMetadata(), content.readProcessingContent(), enabledPackIds);
            } catch (Exception e) {
                // No record is written on failure, so the next call of upgrade passes the check
                // above and attempts the whole remapping again.
                LOG.error("Could not remap the CSV data adapters of Illuminate bundle {}", activeBundle.get().version(), e);
                return;
            }
        }
        // With no active bundle the record holds a null version, which still marks the migration
        // as done.
        clusterConfigService.write(new MigrationCompleted(activeBundle.map(BundleRecord::version).orElse(null)));
    }

    /** Marks the migration done, naming the bundle whose CSV data adapters it remapped (null: none was active). */
    public record MigrationCompleted(@JsonProperty("bundle_version") String bundleVersion) {
    }
}
