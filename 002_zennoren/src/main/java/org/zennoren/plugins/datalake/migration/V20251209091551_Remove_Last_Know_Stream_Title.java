/*
 * Clears a field from two collections with one updateMany each: last_known_stream_title from
 * catalog entries, and archive_name from archiving configurations. Both go through typed
 * collections from MongoCollections. An empty MigrationCompleted record in cluster config then
 * stops later runs.
 */
package org.zennoren.plugins.datalake.migration;

import com.mongodb.client.result.UpdateResult;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Objects;

import org.zennoren.plugins.datalake.CatalogEntry;
import org.zennoren.plugins.datalake.rest.DataLakeArchivingConfiguration;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.mongodb.client.model.Filters.exists;
import static com.mongodb.client.model.Updates.unset;

/**
 * This migration removes the fields 'last_known_stream_title' and 'archive_name'.
 */
public class V20251209091551_Remove_Last_Know_Stream_Title extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20251209091551_Remove_Last_Know_Stream_Title.class);
    private static final String ARCHIVE_NAME = "archive_name";
    private static final String LAST_KNOWN_STREAM_TITLE = "last_known_stream_title";
    private final ClusterConfigService configService;
    private final MongoCollection<CatalogEntry> catalogEntryCollection;
    private final MongoCollection<DataLakeArchivingConfiguration> archivingConfigurationCollection;

    @Inject
    public V20251209091551_Remove_Last_Know_Stream_Title(final ClusterConfigService configService,
                                                         final MongoCollections mongoCollections) {
        this.configService = configService;
        this.catalogEntryCollection = mongoCollections.collection("data_lake_catalog", CatalogEntry.class);
        this.archivingConfigurationCollection = mongoCollections.collection("data_lake_archive_config", DataLakeArchivingConfiguration.class);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-12-09T09:15:51Z");
    }

    @Override
    public void upgrade() {
        // Unlike the logging check in the other migrations, a repeat run returns silently.
        if (alreadySucceeded()) {
            return;
        }

        // exists(..., true) limits the update to documents that still have the field, so the
        // modified count is exactly the number cleaned; it is zero when none remain.
        UpdateResult updateResult =
                catalogEntryCollection.updateMany(exists(LAST_KNOWN_STREAM_TITLE, true), unset(LAST_KNOWN_STREAM_TITLE));

        LOG.debug("Removed '{}' from {} data lake catalog entries.", LAST_KNOWN_STREAM_TITLE, updateResult.getModifiedCount());

        // Independent of the catalog update; each count is logged on its own.
        UpdateResult updateResultArchivingConfig =
                archivingConfigurationCollection.updateMany(exists(ARCHIVE_NAME, true), unset(ARCHIVE_NAME));

        LOG.debug("Removed '{}' from {} data lake archiving configurations.", ARCHIVE_NAME, updateResultArchivingConfig.getModifiedCount());

        // If either update throws, the marker is not written and the migration reruns. That is
        // harmless, because the filters only match documents still holding the field.
        markMigration();
    }

    private boolean alreadySucceeded() {
        return Objects.nonNull(configService.get(MigrationCompleted.class));
    }

    private void markMigration() {
        configService.write(new MigrationCompleted());
    }

    /**
     * Carries no fields; only its presence in cluster config matters.
     */
    public record MigrationCompleted() {
    }
}
