/*
 * Turns catalog entries into a flat list of file paths. For each entry it resolves the backend by
 * id, asks that backend for the archive's directory from the archive id and creation time, and
 * appends the segment paths and the metadata file name resolved against that directory. Backends
 * are created once per id and cached in a map that lives only for the call.
 */
package org.zennoren.plugins.archive.metadata.export;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zennoren.plugins.archive.backends.ArchiveBackend;
import org.zennoren.plugins.archive.backends.ArchiveBackendFactory;
import org.zennoren.plugins.archive.backends.ArchiveBackendService;
import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.plugins.archive.metadata.db.dto.SegmentDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the files of catalog entries, e.g. for copying archives elsewhere. Each entry's files are
 * resolved through the backend the entry belongs to; entries of a backend that no longer exists
 * are skipped.
 */
public class CatalogExporter {
    private static final Logger LOG = LoggerFactory.getLogger(CatalogExporter.class);

    private final ArchiveBackendFactory backendFactory;
    private final ArchiveBackendService backendService;
    private final ArchiveConfig config;

    public CatalogExporter(ArchiveBackendFactory backendFactory, ArchiveBackendService backendService, ArchiveConfig config) {
        this.backendFactory = backendFactory;
        this.backendService = backendService;
        this.config = config;
    }

    /**
     * For every entry the segment files and the metadata file, as paths in the entry's backend.
     */
    public Response exportFilenames(List<CatalogEntryDTO> entries) {
        // Cache for this call only; a backend id seen a second time reuses the backend already
        // created.
        final Map<String, ArchiveBackend> backends = new HashMap<>();
        final List<String> filenames = new ArrayList<>();
        for (final CatalogEntryDTO entry : entries) {
            // When the lookup yields null, computeIfAbsent stores nothing, so each later entry of
            // a missing backend looks it up again and logs its own warning.
            final ArchiveBackend backend = backends.computeIfAbsent(entry.backendId(), id -> backendService.get(id)
                    .map(backendFactory::create)
                    .orElse(null));
            if (backend == null) {
                LOG.warn("Skipping archive <{}>: backend <{}> not found", entry.archiveId(), entry.backendId());
                continue;
            }
            // An entry's files come in order: its segments as listed, then the metadata file. For
            // example, two entries with three segments each give eight paths.
            final Path archivePath = backend.outputPath(entry.archiveId(), entry.createdAt());
            for (final SegmentDTO segment : entry.segments()) {
                filenames.add(archivePath.resolve(segment.path()).toString());
            }
            filenames.add(archivePath.resolve(config.metadataFilename()).toString());
        }
        return new Response(filenames);
    }

    /**
     * Serialized as an object with a single filenames array, holding the list built above.
     */
    public record Response(@JsonProperty("filenames") List<String> filenames) {
        @JsonCreator
        public Response {
        }
    }
}
