/*
 * Thin read-only front over one ArchiveBackend for archive metadata. load passes a catalog entry
 * to the backend and returns its optional result, and loadAll returns the backend's metadata
 * collection, with IOExceptions passed on unchanged. Each loader is bound to the backend given to
 * Factory.create.
 */
package org.zennoren.plugins.archive.metadata.json;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;

import org.zennoren.plugins.archive.backends.ArchiveBackend;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;

public class JsonMetadataLoader {
    private final ArchiveBackend backend;

    @Inject
    public JsonMetadataLoader(@Assisted ArchiveBackend backend) {
        this.backend = backend;
    }

    public Optional<IndexArchiveMetadata> load(CatalogEntryDTO catalogEntry) throws IOException {
        return backend.load(catalogEntry);
    }

    public Collection<IndexArchiveMetadata> loadAll() throws IOException {
        return backend.loadAllMetadata();
    }

    public interface Factory {
        JsonMetadataLoader create(ArchiveBackend backend);
    }
}
