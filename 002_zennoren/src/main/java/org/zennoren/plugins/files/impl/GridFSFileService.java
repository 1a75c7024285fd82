/*
 * Implements FileService on a MongoDB GridFS bucket named files. It uses the bucket for upload,
 * download, lookup and delete, and the underlying files collection directly for partial metadata
 * updates. A file id is the hex string of its GridFS ObjectId, and every method that takes an id
 * parses it first, refusing malformed ones with FileOperationException. Caller metadata is kept
 * under the metadata field of the file document with the content type added, while the name is the
 * GridFS file name and is put back into the map on load. save, delete and loadFileStream wrap
 * Mongo errors, and save also wraps I/O errors, in FileOperationException.
 */
package org.zennoren.plugins.files.impl;

import com.github.joschi.jadconfig.util.Size;
import com.mongodb.MongoException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.GridFSUploadStream;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.files.FileOperationException;
import org.zennoren.plugins.files.FileService;
import org.zennoren.plugins.files.SizeLimitExceededException;
import org.graylog2.database.MongoConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the files in the GridFS bucket "files": the content in chunks, the name, content type and
 * metadata in the file document.
 */
@Singleton
public class GridFSFileService implements FileService {
    private static final Logger LOG = LoggerFactory.getLogger(GridFSFileService.class);
    public static final String BUCKET_NAME = "files";
    private static final String METADATA = "metadata";

    private final GridFSBucket bucket;
    /**
     * Direct handle on the bucket's files collection, needed because GridFSBucket offers no call
     * that updates the metadata of a stored file.
     */
    private final MongoCollection<Document> filesCollection;

    @Inject
    public GridFSFileService(MongoConnection mongoConnection) {
        this.bucket = GridFSBuckets.create(mongoConnection.getMongoDatabase(), BUCKET_NAME);
        this.filesCollection = mongoConnection.getMongoDatabase().getCollection(BUCKET_NAME + ".files");
    }

    @Override
    public String save(InputStream inputStream, String fileName, String contentType, Map<String, Object> metadata) {
        // A null limit makes the overload below treat the size as unlimited.
        return save(inputStream, fileName, contentType, metadata, null);
    }

    @Override
    public String save(InputStream inputStream, String fileName, String contentType, Map<String, Object> metadata, Size maxFileSize) {
        // The caller's map is copied into a new Document, so adding the content type does not
        // change it; a caller entry named content_type is overwritten.
        final Document fileMetadata = new Document(metadata);
        fileMetadata.put(CONTENT_TYPE, contentType);
        // Without a limit, Long.MAX_VALUE means the size check can never fire.
        final long limit = maxFileSize == null ? Long.MAX_VALUE : maxFileSize.toBytes();
        final GridFSUploadStream upload = bucket.openUploadStream(fileName, new GridFSUploadOptions().metadata(fileMetadata));
        try {
            final byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            // The running total is checked before each chunk is written, so bytes past the limit
            // are never sent. For example, with a 10000-byte limit and full 8192-byte reads, the
            // second read brings the total to 16384 and aborts before writing. The input stream is
            // read to its end but not closed; the caller keeps ownership of it.
            while ((read = inputStream.read(buffer)) != -1) {
                total += read;
                if (total > limit) {
                    // abort() also removes the chunks written so far
                    upload.abort();
                    // Thrown inside the try but not caught there, since the catch takes only
                    // IOException and MongoException, so callers see this subtype directly.
                    throw new SizeLimitExceededException("File <" + fileName + "> is larger than the limit of " + limit + " bytes");
                }
                upload.write(buffer, 0, read);
            }
            // close finishes the upload by writing the file document; only after that does the id
            // refer to a readable file.
            upload.close();
        } catch (IOException | MongoException e) {
            upload.abort();
            throw new FileOperationException("Unable to save file <" + fileName + ">", e);
        }
        // The ObjectId is fixed when the upload stream is opened, and its hex form is the id that
        // every other method here accepts.
        return upload.getObjectId().toHexString();
    }

    @Override
    public void setAdditionalMetadata(String fileId, Map<String, Object> metadata) {
        // Each entry becomes a $set on metadata.<key>, so other metadata keys stay as they are; a
        // key containing dots addresses a nested field.
        final List<Bson> updates = metadata.entrySet().stream()
                .map(entry -> Updates.set(METADATA + "." + entry.getKey(), entry.getValue()))
                .toList();
        // The matched count is tested rather than the modified count, so setting values a file
        // already has is not reported as a missing file.
        if (filesCollection.updateOne(Filters.eq("_id", objectId(fileId)), Updates.combine(updates)).getMatchedCount() == 0) {
            throw new FileOperationException("File <" + fileId + "> not found");
        }
    }

    @Override
    public void delete(String fileId) {
        try {
            // A nonexistent id also ends in this catch, because the bucket reports it with a
            // MongoException subtype.
            bucket.delete(objectId(fileId));
        } catch (MongoException e) {
            throw new FileOperationException("Unable to delete file <" + fileId + ">", e);
        }
    }

    @Override
    public void loadFileStream(String fileId, OutputStream outputStream) {
        try {
            // The content is written into the caller's stream, which stays open; a missing file
            // likewise shows up as a MongoException.
            bucket.downloadToStream(objectId(fileId), outputStream);
        } catch (MongoException e) {
            throw new FileOperationException("Unable to read file <" + fileId + ">", e);
        }
    }

    @Override
    public Map<String, Object> loadFileMetadata(String fileId) {
        final GridFSFile file = bucket.find(Filters.eq("_id", objectId(fileId))).first();
        if (file == null) {
            throw new FileOperationException("File <" + fileId + "> not found");
        }
        // A fresh map is built on each call, so the result can be changed without touching the
        // stored document. The GridFS file name is then put under file_name, overriding any
        // metadata entry with that key.
        final Map<String, Object> metadata = new HashMap<>();
        if (file.getMetadata() != null) {
            metadata.putAll(file.getMetadata());
        }
        metadata.put(FILE_NAME, file.getFilename());
        return metadata;
    }

    @Override
    public Iterable<String> findAllWithMetadata(Map<String, Object> metadata) {
        // Each entry becomes an equality on metadata.<key> and all of them must match; an empty
        // map uses an empty filter and returns the ids of every file in the bucket.
        final List<Bson> filters = metadata.entrySet().stream()
                .map(entry -> Filters.eq(METADATA + "." + entry.getKey(), entry.getValue()))
                .toList();
        final List<String> ids = new ArrayList<>();
        bucket.find(filters.isEmpty() ? new Document() : Filters.and(filters))
                .forEach(file -> ids.add(file.getObjectId().toHexString()));
        return ids;
    }

    @Override
    public Collection<String> reduceToTotalSize(Set<String> metadataKeys, Long maxTotalSize) {
        final List<String> removed = new ArrayList<>();
        // With no keys there is nothing to select, so nothing is deleted, the same as with a null
        // limit.
        if (maxTotalSize == null || metadataKeys.isEmpty()) {
            return removed;
        }
        final Bson filter = Filters.or(metadataKeys.stream().map(key -> Filters.exists(METADATA + "." + key)).toList());
        long total = 0;
        // newest first: what no longer fits under the limit is the oldest
        for (GridFSFile file : bucket.find(filter).sort(Sorts.descending("uploadDate"))) {
            // The total keeps growing with deleted files too, so every file older than the first
            // one that crosses the limit is removed. Example: with a 100-byte limit and
            // newest-first sizes 60, 50 and 10, the totals are 60, 110 and 120. Both the 50-byte
            // and 10-byte files are deleted, even though 60 plus 10 would fit. A single newest
            // file larger than the limit is deleted as well.
            total += file.getLength();
            if (total > maxTotalSize) {
                try {
                    bucket.delete(file.getObjectId());
                    removed.add(file.getObjectId().toHexString());
                } catch (MongoException e) {
                    // A failed delete is logged and skipped rather than thrown, so the remaining
                    // deletions go on; its id is missing from the result even though its size was
                    // counted.
                    LOG.warn("Unable to delete file <{}>", file.getObjectId().toHexString(), e);
                }
            }
        }
        return removed;
    }

    private static ObjectId objectId(String fileId) {
        // ObjectId.isValid accepts only 24 hex characters, so an empty or a 23-character id is
        // refused before any database call.
        if (fileId == null || !ObjectId.isValid(fileId)) {
            throw new FileOperationException("Invalid file id <" + fileId + ">");
        }
        return new ObjectId(fileId);
    }
}
