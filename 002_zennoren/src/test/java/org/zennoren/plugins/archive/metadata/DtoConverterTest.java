/*
 * Checks that DtoConverter.toDbDto turns an archive's IndexArchiveMetadata into a CatalogEntryDTO:
 * stream and node ids become their mapped names, source names are gathered from the source
 * histogram, and segments become flat SegmentDTOs. It also checks that an entry read back with an
 * id and in another time zone equals the built one once withoutId is applied.
 */
package org.zennoren.plugins.archive.metadata;

import com.google.common.collect.ImmutableMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.plugins.archive.metadata.db.dto.DtoConverter;
import org.zennoren.plugins.archive.metadata.db.dto.IdMappingsDTO;
import org.zennoren.plugins.archive.metadata.db.dto.SegmentDTO;
import org.zennoren.plugins.archive.segment.checksum.Checksum;
import org.zennoren.plugins.archive.segment.compression.CompressionType;

import java.util.Map;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

/** The catalog entry of an archive is built from the metadata written to its backend. */
class DtoConverterTest {
    @Test
    void catalogEntryCarriesTheSearchableNamesAndTheSegments() {
        final DateTime day = new DateTime(2026, 1, 1, 0, 0, DateTimeZone.UTC);
        final IndexArchiveMetadata metadata = IndexArchiveMetadata.builder()
                .archiveId("test_3_1700000000000")
                .indexName("test_3")
                .documentCount(7)
                .createdAt(day)
                .creationDuration(Duration.standardSeconds(2))
                .timestampMin(day)
                .timestampMax(day.plusHours(1))
                .idMappings(IdMappings.create(Map.of("s1", "All messages"), Map.of("i1", "Syslog"), Map.of("n1", "node-a")))
                .indexShardCount(1)
                .indexSize(100)
                .histogramBucketSize(86400000L)
                .addSourceHistogram(ImmutableMap.of(day, Map.of("host-a", 5L), day.plusDays(1), Map.of("host-b", 2L)))
                .addStreamHistogram(ImmutableMap.of(day, Map.of("s1", 7L)))
                .addSegments(Set.of(IndexArchiveSegment.builder()
                        .path("archive-segment-0.gz")
                        .size(50)
                        .rawSize(200)
                        .compressionType(CompressionType.GZIP)
                        .checksum(Checksum.of("abcd", "CRC32"))
                        .build()))
                .build();

        // A freshly converted entry has no id until it is saved.
        final CatalogEntryDTO entry = DtoConverter.toDbDto(metadata, "backend-1");

        assertThat(entry.id()).isNull();
        assertThat(entry.backendId()).isEqualTo("backend-1");
        // The mapped name ("s1" to "All messages") is stored, not the id; node names are resolved
        // the same way through the node mapping.
        assertThat(entry.streamNames()).containsExactly("All messages");
        assertThat(entry.nodeNames()).containsExactly("node-a");
        // Collected from the keys of every source histogram bucket: host-a from the first day and
        // host-b from the second.
        assertThat(entry.sourceNames()).containsExactlyInAnyOrder("host-a", "host-b");
        // The compression type becomes its enum name, and the checksum is split into a value
        // string and a type string.
        assertThat(entry.segments()).containsExactly(SegmentDTO.builder()
                .path("archive-segment-0.gz").size(50).rawSize(200).compressionType("GZIP").checksum("abcd").checksumType("CRC32").build());
        // On an entry without an id, withoutId gives back an equal entry.
        assertThat(entry.withoutId()).isEqualTo(entry);
    }

    @Test
    void anEntryReadBackInAnotherTimeZoneEqualsTheOneBuiltFromTheArchive() {
        final DateTime day = new DateTime(2026, 1, 1, 0, 0, DateTimeZone.UTC);
        final CatalogEntryDTO entry = CatalogEntryDTO.builder()
                .archiveId("a").indexName("i").documentCount(1).indexSize(1).indexShardCount(1)
                .createdAt(day).creationDuration(Duration.ZERO).timestampMin(day).timestampMax(day)
                .idMappings(IdMappingsDTO.create(Map.of(), Map.of(), Map.of()))
                .histogramBucketSize(1).addSourceHistogram(ImmutableMap.of(day, Map.of("host-a", 1L)))
                .backendId("b").streamNames(Set.of()).sourceNames(Set.of("host-a")).nodeNames(Set.of())
                .build();
        final DateTimeZone berlin = DateTimeZone.forID("Europe/Berlin");
        // The same instants shown in Berlin time, plus an id.
        final CatalogEntryDTO readBack = entry.toBuilder().id("6b233b7bc052451de664e0c4")
                .createdAt(day.withZone(berlin)).timestampMin(day.withZone(berlin)).timestampMax(day.withZone(berlin))
                .build();

        // Plain equality still sees the difference in id and time zone.
        assertThat(readBack).isNotEqualTo(entry);
        // After withoutId the entries compare and hash as equal, so only the instants count, not
        // their zone.
        assertThat(readBack.withoutId()).isEqualTo(entry).hasSameHashCodeAs(entry);
        // Any other field still counts toward equality.
        assertThat(entry.toBuilder().documentCount(2).build()).isNotEqualTo(entry);
    }
}
