/*
 * Keeps Siddhi app state snapshots in a MongoDB GridFS bucket behind the library's persistence
 * store interface. save deletes every file tagged with the app name in its metadata, then uploads
 * the snapshot with the revision as filename and that tag. getLastRevision returns the filename of
 * a tagged file, and load fetches the bytes by that filename. Each method opens the bucket again
 * on the same database and bucket name, so they all share one set of files.
 */
package org.zennoren.plugins.events.processor.correlation;

import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;
import com.mongodb.client.model.Filters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wso2.siddhi.core.util.persistence.PersistenceStore;

public class MongoDBPersistenceStore implements PersistenceStore {
    private static final Logger LOG = LoggerFactory.getLogger(MongoDBPersistenceStore.class);

    private final MongoConnection mongoConnection;
    /**
     * Bucket name, so GridFS keeps the data in the siddhi_persistence.files and
     * siddhi_persistence.chunks collections.
     */
    private static final String BUCKET_NAME = "siddhi_persistence";
    /**
     * Metadata key that tags each upload with its app; lookups filter on metadata.siddhi-app.
     */
    private static final String APP_META_NAME = "siddhi-app";

    public MongoDBPersistenceStore(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    private GridFSBucket getGridFSBucket() {
        return GridFSBuckets.create(mongoConnection.getMongoDatabase(), BUCKET_NAME);
    }

    @Override
    public void save(String siddhiAppName, String revision, byte[] snapshot) {
        // Removing old files first leaves one file per app after each save. getLastRevision relies
        // on this because it takes the first match without sorting.
        clearAllRevisions(siddhiAppName);

        final GridFSBucket gridFSBucket = getGridFSBucket();
        // Chunks are 1024 bytes: a 10,000-byte snapshot is stored as nine full chunks and one of
        // 784 bytes.
        final GridFSUploadOptions opts = new GridFSUploadOptions()
                .chunkSizeBytes(1024)
                .metadata(new Document(APP_META_NAME, siddhiAppName));

        final InputStream streamToUploadFrom = new ByteArrayInputStream(snapshot);
        gridFSBucket.uploadFromStream(revision, streamToUploadFrom, opts);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Periodic persistence of {} persisted successfully.", siddhiAppName);
        }
    }

    @Override
    public void setProperties(Map properties) {

    }

    @Override
    public byte[] load(String siddhiAppName, String revision) {
        final GridFSBucket gridFSBucket = getGridFSBucket();

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Looks up by filename only; siddhiAppName plays no part in the query.
        gridFSBucket.downloadToStream(revision, outputStream);

        return outputStream.toByteArray();
    }

    @Override
    public String getLastRevision(String siddhiAppName) {
        final GridFSBucket gridFSBucket = getGridFSBucket();

        final GridFSFile first = gridFSBucket.find(Filters.eq("metadata." + APP_META_NAME, siddhiAppName)).first();
        return first != null ? first.getFilename() : null;
    }

    @Override
    public void clearAllRevisions(String siddhiAppName) {
        final GridFSBucket gridFSBucket = getGridFSBucket();
        // A lambda cannot assign a local variable, so the flag lives in an AtomicBoolean; it only
        // decides whether the debug line below is written.
        final AtomicBoolean deleted = new AtomicBoolean(false);
        gridFSBucket.find(Filters.eq("metadata." + APP_META_NAME, siddhiAppName))
                .forEach((Consumer<GridFSFile>) gridFSFile -> {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Deleting old Siddhi revision: {}", gridFSFile.getFilename());
                    }
                    gridFSBucket.delete(gridFSFile.getObjectId());
                    deleted.set(true);
                });

        if (!deleted.get()) LOG.debug("No revisions were found to delete for the Siddhi App {}", siddhiAppName);
    }
}
