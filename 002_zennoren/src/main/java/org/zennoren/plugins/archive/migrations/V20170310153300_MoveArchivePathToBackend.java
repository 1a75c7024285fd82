/*
 * Moves the archive path held in the legacy archive config payload into a newly created
 * file-system backend document, then links the two by writing the backend id into the config.
 * upgrade works on raw MongoDB documents in the cluster_config and archive_backends collections.
 * It finds the single archive config whose type is one of the known config class names and returns
 * early when the move evidently already happened. Otherwise it hands the config id and path to
 * createBackendConfig, which inserts the backend, reads it back, sets payload.backend_id on the
 * config and reads that back too. Each failed check throws IllegalStateException. Cloud contexts
 * are skipped.
 */
package org.zennoren.plugins.archive.migrations;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Collection;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.Configuration;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V20170310153300_MoveArchivePathToBackend extends Migration {
    /*
    This migration moves the existing archive path from the archive config to the new archive backend
    configuration. The archive config is read as a raw document because it may have been written by
    an older version of the archiving plugin (ArchiveConfigDTOV1, etc).
     */
    private static final Logger LOG = LoggerFactory.getLogger(V20170310153300_MoveArchivePathToBackend.class);

    /**
     * The BACKEND_* constants are the field names and fixed values of the backend document built
     * by newBackend; type and output path go inside the nested settings document, while title and
     * description sit at the top level.
     */
    private static final String BACKEND_SETTINGS_FIELD = "settings";
    private static final String BACKEND_TITLE_FIELD = "title";
    private static final String BACKEND_TITLE = "File System";
    private static final String BACKEND_DESCRIPTION_FIELD = "description";
    private static final String BACKEND_DESCRIPTION = "The default file system backend.";
    private static final String BACKEND_TYPE_FIELD = "type";
    private static final String BACKEND_TYPE = "fs-1";
    private static final String BACKEND_OUTPUT_PATH_FIELD = "output_path";

    private static final String FIELD_ID = "_id";
    private static final String FIELD_ARCHIVE_PATH = "archive_path";
    private static final String FIELD_BACKEND_ID = "backend_id";
    /**
     * Dotted path used with Updates.set so that only backend_id inside the payload sub-document is
     * written, leaving the rest of the payload as it is.
     */
    private static final String FIELD_NESTED_BACKEND_ID = "payload.backend_id";

    /**
     * Type values an archive config document may carry in cluster_config; matching any of them
     * finds a config written by each listed DTO version as well as by ArchiveConfig itself.
     */
    private static final Collection<String> CONFIG_CLASS_NAMES = ImmutableList.of(
            "org.zennoren.plugins.archive.config.dto.ArchiveConfigDTOV4",
            "org.zennoren.plugins.archive.config.dto.ArchiveConfigDTOV3",
            "org.zennoren.plugins.archive.config.dto.ArchiveConfigDTOV2",
            "org.zennoren.plugins.archive.config.dto.ArchiveConfigDTOV1",
            "org.zennoren.plugins.archive.config.ArchiveConfig"
    );

    private final MongoCollection<Document> clusterConfig;
    private final MongoCollection<Document> archiveBackends;
    private final Configuration configuration;

    @Inject
    public V20170310153300_MoveArchivePathToBackend(MongoConnection mongoConnection, Configuration configuration) {
        // Both collections are resolved once at construction and shared by upgrade and
        // createBackendConfig.
        this.clusterConfig = mongoConnection.getMongoDatabase().getCollection("cluster_config");
        this.archiveBackends = mongoConnection.getMongoDatabase().getCollection("archive_backends");
        this.configuration = configuration;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2017-03-10T15:33:00Z");
    }

    /**
     * Throws on a null document so callers get a clear message; otherwise it returns whatever sits
     * under payload, cast to Document, and a missing payload field yields null.
     */
    public Document getPayload(Document document) {
        if (document == null)
            throw new IllegalStateException("Document is null - unable to extract payload");
        return (Document) document.get("payload");
    }

    @Override
    public void upgrade() {
        if (configuration.isCloud()) {
            LOG.debug("Skipping migration in cloud context.");
            return;
        }
        // More than one matching config makes the target ambiguous, so the migration refuses to
        // pick one; zero or one match falls through to the lookup below.
        if (clusterConfig.countDocuments(Filters.in("type", CONFIG_CLASS_NAMES)) > 1) {
            throw new IllegalStateException("There should only be one archive config object in the cluster config");
        }

        // first() returns null when nothing matches, which the next branch treats as either
        // already migrated or broken.
        final Document archiveConfig = clusterConfig.find(Filters.in("type", CONFIG_CLASS_NAMES)).first();

        if (archiveConfig == null) {
            // There is no config object in the collection. If there are archive backends,
            // we can expect that this migration has run already.
            if (archiveBackends.countDocuments() > 0) {
                LOG.debug("ArchiveConfig already migrated to backends");
                return;
            } else {
                // There is neither a config object, nor archive backends. So we don't know what's going on.
                throw new IllegalStateException("Couldn't find archive config and there is also no backend config!");
            }
        }

        // Check if there is a <backend_id> field in the config payload
        final String backendId = getPayload(archiveConfig).getString(FIELD_BACKEND_ID);
        // A non-empty backend_id means a backend is already linked, so a rerun changes nothing.
        if (!Strings.isNullOrEmpty(backendId)) {
            LOG.debug("ArchiveConfig already migrated to backends");
            return;
        }

        // Get <archive_path> field from config payload
        final String archivePath = getPayload(archiveConfig).getString(FIELD_ARCHIVE_PATH);
        // A config with neither backend_id nor archive_path cannot be migrated, so this fails
        // loudly rather than creating a backend with no output path.
        if (Strings.isNullOrEmpty(archivePath)) {
            throw new IllegalStateException("Couldn't find <archive_path> field in archive config");
        }

        // Create new default backend and set that as <backend_id>
        createBackendConfig(archiveConfig.getObjectId(FIELD_ID), archivePath);
    }

    private void createBackendConfig(ObjectId archiveConfigId, String archivePath) {
        // The ObjectId is generated here before the insert, so the same id can be used to read the
        // backend back and, as a hex string, to store in the config.
        final ObjectId backendId = new ObjectId();
        archiveBackends.insertOne(newBackend(backendId, archivePath));

        // Reading the inserted backend back confirms it exists before the config is pointed at it;
        // a null result aborts before cluster_config is changed.
        final Document backend = archiveBackends.find(Filters.eq(FIELD_ID, backendId)).first();
        if (backend == null) {
            throw new IllegalStateException("Unable to create archive backend for path: " + archivePath);
        }

        // Only the config with the matching _id is updated, and the id is stored as its hex
        // string, which is the form that the check below and the backend_id check in upgrade read.
        clusterConfig.updateOne(Filters.eq(FIELD_ID, archiveConfigId),
                Updates.set(FIELD_NESTED_BACKEND_ID, backendId.toHexString()));

        final Document updated = clusterConfig.find(Filters.eq(FIELD_ID, archiveConfigId)).first();
        // Comparing the stored backend_id with the generated hex id verifies that the update took
        // effect on the same config document.
        if (updated == null || !backendId.toHexString().equals(getPayload(updated).getString(FIELD_BACKEND_ID))) {
            throw new IllegalStateException("Couldn't set backend_id in archive config");
        }
        LOG.debug("Created archive backend: {}", backend);
        LOG.debug("Updated archive config: {}", updated);
    }

    /**
     * Builds the backend with the given id and the fixed title and description; for example,
     * archive path /data/archive gives settings {type: fs-1, output_path: /data/archive}.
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
