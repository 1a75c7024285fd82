package org.zennoren.plugins.files;

import com.github.joschi.jadconfig.util.Size;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Stores files with a name, a content type and free metadata, and gives them back by id. The
 * metadata map of a file also carries its "file_name" and "content_type".
 */
public interface FileService {
    String FILE_NAME = "file_name";
    String CONTENT_TYPE = "content_type";

    /** Stores the stream's content and gives the new file's id. */
    String save(InputStream inputStream, String fileName, String contentType, Map<String, Object> metadata);

    /** As above, but refuses with SizeLimitExceededException a content larger than maxFileSize. */
    String save(InputStream inputStream, String fileName, String contentType, Map<String, Object> metadata, Size maxFileSize);

    /** Sets the given metadata entries of a file, keeping the others. */
    void setAdditionalMetadata(String fileId, Map<String, Object> metadata);

    void delete(String fileId);

    void loadFileStream(String fileId, OutputStream outputStream);

    Map<String, Object> loadFileMetadata(String fileId);

    /** The ids of the files whose metadata holds every given entry. */
    Iterable<String> findAllWithMetadata(Map<String, Object> metadata);

    default Iterable<String> findAllWithMetadata(String key, Object value) {
        return findAllWithMetadata(Map.of(key, value));
    }

    /**
     * Among the files that have one of the given metadata keys, deletes the oldest until their
     * total size is at most maxTotalSize bytes; gives the ids of the deleted files. A null limit
     * deletes nothing.
     */
    Collection<String> reduceToTotalSize(Set<String> metadataKeys, Long maxTotalSize);
}
