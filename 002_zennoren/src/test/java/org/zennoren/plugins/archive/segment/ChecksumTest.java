/*
 * Checks that a Checksum.Type-wrapped stream passes bytes through unchanged and stores a digest in
 * SegmentMetadataCollector.Metadata only when the stream is closed. With type NONE, the stored
 * hash is a fixed non-null value whatever was written.
 */
package org.zennoren.plugins.archive.segment;

import com.google.common.hash.Hashing;

import org.junit.jupiter.api.Test;
import org.zennoren.plugins.archive.segment.checksum.Checksum;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import static org.assertj.core.api.Assertions.assertThat;

/** A segment's checksum covers what was written and is recorded in its metadata when the segment is closed. */
class ChecksumTest {
    @Test
    void theHashIsRecordedWhenTheSegmentIsClosed() throws Exception {
        final byte[] data = "line 1\nline 2\n".getBytes(StandardCharsets.UTF_8);
        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        final SegmentMetadataCollector.Metadata metadata = new SegmentMetadataCollector.Metadata("segment-0");

        final OutputStream stream = Checksum.Type.SHA256.wrapStream(file, metadata);
        stream.write(data, 0, 7);
        stream.write(data, 7, data.length - 7);
        // Before close there is no hash yet, so metadata must not be read while the stream is
        // still open.
        assertThat(metadata.getHash()).isNull();
        stream.close();

        assertThat(file.toByteArray()).isEqualTo(data);
        // Compared with Guava's SHA-256 over the whole input, as a HashCode.
        assertThat(metadata.getHash()).isEqualTo(Hashing.sha256().hashBytes(data));
    }

    @Test
    void typeNoneRecordsTheSameEmptyHashWhateverWasWritten() throws Exception {
        final SegmentMetadataCollector.Metadata first = new SegmentMetadataCollector.Metadata("a");
        final SegmentMetadataCollector.Metadata second = new SegmentMetadataCollector.Metadata("b");

        // Closing through try-with-resources is what stores the hash.
        try (OutputStream stream = Checksum.Type.NONE.wrapStream(new ByteArrayOutputStream(), first)) {
            stream.write(new byte[]{1, 2, 3});
        }
        try (OutputStream stream = Checksum.Type.NONE.wrapStream(new ByteArrayOutputStream(), second)) {
            stream.write(new byte[]{9});
        }

        // Inputs of three bytes and one byte yield equal, non-null hashes.
        assertThat(first.getHash()).isNotNull().isEqualTo(second.getHash());
    }
}
