/*
 * Moves the archive_path out of the stored archive config into a new document in archive_backends
 * and links the two by id. It works on raw MongoDB documents in cluster_config and matches the
 * config by any of the listed type names, so no config class has to be loaded. upgrade decides
 * whether to act: more than one config aborts, a missing config is accepted only when backends
 * already exist, and a config that already has a backend_id is skipped. Otherwise
 * createBackendConfig inserts the backend, then sets payload.backend_id on the config, reading
 * back each write to confirm it.
 */
package org.zennoren.plugins.archive.migrations;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.time.ZonedDateTime;
import java.util.Collection;

import javax.inject.Inject;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.Configuration;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V20170310153300_MoveArchivePathToBackend extends Migration {

    private static final Logger LOG = LoggerFactory.getLogger(V20170310153300_MoveArchivePathToBackend.class);

    private static final String BACKEND_SETTINGS_FIELD = "settings";
    private static final String BACKEND_TITLE_FIELD = "title";
    private static final String BACKEND_TITLE = "File System";
    private static final String BACKEND_DESCRIPTION_FIELD = "description";
    private static final String BACKEND_DESCRIPTION = "The default file system backend.";
    private static final String BACKEND_TYPE_FIELD = "type";
    /**
     * Backend type identifier, stored inside the settings subdocument next to output_path.
     */
    private static final String BACKEND_TYPE = "fs-1";
    private static final String BACKEND_OUTPUT_PATH_FIELD = "output_path";

    private static final String FIELD_ID = "_id";
    private static final String FIELD_ARCHIVE_PATH = "archive_path";
    private static final String FIELD_BACKEND_ID = "backend_id";
    /**
     * Dot notation makes Updates.set write backend_id inside the payload subdocument instead of
     * adding a top-level field.
     */
    private static final String FIELD_NESTED_BACKEND_ID = "payload." + FIELD_BACKEND_ID;

    /**
     * Stored config documents record a class name in their type field; every listed name counts as
     * an archive config, so the count and find below match whichever one is stored.
     */
    private static final Collection<String> CONFIG_CLASS_NAMES = ImmutableList.of(
            "org.zennoren.plugins.archive.config.dto.ArchiveConfigDTOV4",
            "org.zennoren.plugins.archive.config.dto.ArchiveConfigDTOV3",
            "org.zennoren.plugins.archive.config.dto.ArchiveConfigDTOV2",
            "org.zennoren.plugins.archive.config.dto.ArchiveConfigDTOV1",
            "org.zennoren.plugins.archive.config.ArchiveConfig");

    private final MongoCollection<Document> clusterConfig;
    private final MongoCollection<Document> archiveBackends;
    private final Configuration configuration;


    @Inject
    public V20170310153300_MoveArchivePathToBackend(MongoConnection mongoConnection, Configuration configuration) {
        this.clusterConfig = mongoConnection.getMongoDatabase().getCollection("cluster_config");
        this.archiveBackends = mongoConnection.getMongoDatabase().getCollection("archive_backends");
        this.configuration = configuration;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2017-03-10T15:33:00Z");
    }

    /**
     * Returns the nested payload subdocument; a missing payload yields null, and a payload that is
     * not a Document fails the cast.
     */
    public Document getPayload(Document document) {
        if (document == null) {
            throw new IllegalStateException("Document is null - unable to extract payload");
        }

        return (Document) document.get("payload");
    }

    @Override
    public void upgrade() {
        if (configuration.isCloud()) {
            LOG.debug("Skipping migration in cloud context.");
            return;
        }
        // Check if migration has to run
        if (clusterConfig.count(Filters.in("type", CONFIG_CLASS_NAMES)) > 1) {
            throw new IllegalStateException("There should only be one archive config object in the cluster config");
        }

        final Document archiveConfig = clusterConfig.find(Filters.in("type", CONFIG_CLASS_NAMES)).first();

        // If no archive config document, check if we are running on a fresh install and have been migrated already
        if (archiveConfig == null) {
            // With no config document, existing backends mean the move already happened; with
            // neither present, the migration fails.
            if (archiveBackends.count() > 0) {
                // Archive config has already been migrated to backend
                LOG.debug("ArchiveConfig already migrated to backends");
                return;
            }

            throw new IllegalStateException("Couldn't find archive config and there is also no backend config!");
        }

        final String backendId = getPayload(archiveConfig).getString(FIELD_BACKEND_ID);
        // A non-empty backend_id marks a config that has already been migrated, so running again
        // inserts no second backend.
        if (!Strings.isNullOrEmpty(backendId)) {
            // Archive config has already been migrated to backend
            LOG.debug("ArchiveConfig already migrated to backends");
            return;
        }

        // Extract the archive path
        final String archivePath = getPayload(archiveConfig).getString(FIELD_ARCHIVE_PATH);
        // The path becomes the backend's output_path, so an absent or empty value stops the
        // migration before anything is written.
        if (Strings.isNullOrEmpty(archivePath)) {
            throw new IllegalStateException("Couldn't find <archive_path> field in archive config");
        }

        // Create archive backend config and update archive config
        createBackendConfig(archiveConfig.getObjectId(FIELD_ID), archivePath);
    }

    private void createBackendConfig(ObjectId archiveConfigId, String archivePath) {
        // Create new archive backend with `archive_path` from archive config
        final ObjectId backendId = new ObjectId();
        archiveBackends.insertOne(newBackend(backendId, archivePath));

        // Fetch the backend again to ensure that it exists
        final Document backend = archiveBackends.find(Filters.eq(FIELD_ID, backendId)).first();
        if (backend == null) {
            throw new IllegalStateException("Unable to create archive backend for path: " + archivePath);
        }

        // Update the existing archive config with the new backend id
        clusterConfig.updateOne(Filters.eq(FIELD_ID, archiveConfigId), Updates.set(FIELD_NESTED_BACKEND_ID, backendId.toHexString()));

        // Fetch the archive config again to ensure that it actually has the `backend_id`
        final Document updated = clusterConfig.find(Filters.eq(FIELD_ID, archiveConfigId)).first();
        // Reading back confirms that the config still exists and that its payload.backend_id
        // equals the new id; if either check fails, the migration throws.
        if (updated == null || !backendId.toHexString().equals(getPayload(updated).getString(FIELD_BACKEND_ID))) {
            throw new IllegalStateException("Couldn't set backend_id in archive config");
        }

        LOG.debug("Created archive backend: {}", backend);
        LOG.debug("Updated archive config: {}", updated);
    }

    /**
     * Builds the backend from _id, the fixed title and description, and settings. Example: path
     * /data/archives gives settings {type: fs-1, output_path: /data/archives}.
     */
    private Document newBackend(ObjectId objectId, String archivePath) {
        final Document settings = new Document(BACKEND_TYPE_FIELD, BACKEND_TYPE)
                .append(BACKEND_OUTPUT_PATH_FIELD, archivePath);

        return new Document(FIELD_ID, objectId)
                .append(BACKEND_TITLE_FIELD, BACKEND_TITLE)
                .append(BACKEND_DESCRIPTION_FIELD, BACKEND_DESCRIPTION)
                .append(BACKEND_SETTINGS_FIELD, settings);
    }
}
