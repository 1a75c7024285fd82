/*
 * Static converter from archive metadata to a catalog entry. It copies scalar fields one to one,
 * rebuilds the id mappings and segments as catalog DTOs, and derives the stream, source and node
 * name sets.
 */
package org.zennoren.plugins.archive.metadata.db.dto;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;

/**
 * Builds the catalog entry of an archive from the metadata written to its backend.
 */
public class DtoConverter {
    /**
     * The private constructor keeps the class from being instantiated outside itself.
     */
    private DtoConverter() {
    }

    /**
     * The entry has no database id yet. Stream and node names are the names of the archive's id
     * mappings; source names are every source counted in the source histogram.
     */
    public static CatalogEntryDTO toDbDto(IndexArchiveMetadata metadata, String backendId) {
        // Each segment's compression type and checksum type become strings through toString, and
        // its checksum object splits into a value and a type. The stream and node name sets take
        // map values, so two ids with one name give a single entry, and Set.copyOf throws on a
        // null name. Source names join the key sets of all buckets: for example, buckets {a:3,
        // b:1} and {b:2, c:5} give {a, b, c}. Input ids go into idMappings but into no name set.
        return CatalogEntryDTO.builder()
                .archiveId(metadata.archiveId())
                .indexName(metadata.indexName())
                .documentCount(metadata.documentCount())
                .indexSize(metadata.indexSize())
                .indexShardCount(metadata.indexShardCount())
                .createdAt(metadata.createdAt())
                .creationDuration(metadata.creationDuration())
                .timestampMin(metadata.timestampMin())
                .timestampMax(metadata.timestampMax())
                .idMappings(IdMappingsDTO.create(metadata.idMappings().getStreamIds(),
                        metadata.idMappings().getInputIds(),
                        metadata.idMappings().getNodeIds()))
                .histogramBucketSize(metadata.histogramBucketSize())
                .addSourceHistogram(metadata.sourceHistogram())
                .addStreamHistogram(metadata.streamHistogram())
                .addSegments(metadata.segments().stream().map(segment -> SegmentDTO.builder()
                        .path(segment.path())
                        .size(segment.size())
                        .rawSize(segment.rawSize())
                        .compressionType(segment.compressionType().toString())
                        .checksum(segment.checksum().checksum())
                        .checksumType(segment.checksum().type().toString())
                        .build()).collect(Collectors.toSet()))
                .backendId(backendId)
                .streamNames(Set.copyOf(metadata.idMappings().getStreamIds().values()))
                .sourceNames(metadata.sourceHistogram().values().stream()
                        .map(Map::keySet)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toSet()))
                .nodeNames(Set.copyOf(metadata.idMappings().getNodeIds().values()))
                .build();
    }
}
