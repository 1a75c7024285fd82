/*
 * Writes a byte stream into a numbered series of compressed, checksummed segment files in one
 * directory. A new file starts whenever the next write could push the compressed size past the
 * configured maximum minus 100 KiB. Every write goes through ensureSegment, which closes the open
 * segment when needed and then calls createSegment. createSegment registers the segment's Metadata
 * with the shared SegmentMetadataCollector and layers the checksum and compression streams over
 * the file. Closing a segment passes its Metadata to the PostSegmentHook.
 */
package org.zennoren.plugins.archive.segment;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.segment.checksum.Checksum;
import org.zennoren.plugins.archive.segment.compression.CompressedCountingOutputStream;
import org.zennoren.plugins.archive.segment.compression.CompressionStreamFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RollingFileSegmentOutputStream extends OutputStream {
    private static final Logger LOG = LoggerFactory.getLogger(RollingFileSegmentOutputStream.class);

    protected final String segmentFilenamePrefix;
    protected final long maxSegmentSize;
    protected PostSegmentHook postSegmentHook;

    protected final Path rootPath;
    protected final SegmentMetadataCollector metadataCollector;
    protected final AtomicInteger segmentNumber;
    protected final CompressionStreamFactory compressionStreamFactory;
    protected CompressedCountingOutputStream currentStream = null;
    private SegmentMetadataCollector.Metadata currentSegment = null;
    protected final Checksum.Type checksumType;

    public RollingFileSegmentOutputStream(Path rootPath, ArchiveConfig config, SegmentMetadataCollector metadataCollector, PostSegmentHook postSegmentHook, @Nullable Integer slice) {
        this.rootPath = rootPath;
        this.metadataCollector = metadataCollector;
        // With a slice, for example prefix "archive" and slice 3, the prefix becomes "archive-3".
        // Without a slice, the configured prefix is used unchanged.
        if (slice != null) {
            this.segmentFilenamePrefix = config.segmentFilenamePrefix() + "-" + slice;
        } else {
            this.segmentFilenamePrefix = config.segmentFilenamePrefix();
        }

        this.maxSegmentSize = config.maxSegmentSize();
        this.postSegmentHook = postSegmentHook;
        // Starts at -1 so that the first incrementAndGet in ensureSegment yields segment number 0.
        this.segmentNumber = new AtomicInteger(-1);
        this.compressionStreamFactory = new CompressionStreamFactory(config);
        this.checksumType = config.segmentChecksumType();
    }

    @Override
    public void write(byte[] b) throws IOException {
        // The rollover check uses the full length of the call, so a single write is never split
        // across segments. A write larger than the limit still goes, whole, into a fresh segment.
        ensureSegment(b.length).write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        ensureSegment(len).write(b, off, len);
    }

    @Override
    public void write(int b) throws IOException {
        ensureSegment(1).write(b);
    }

    @Override
    public void close() throws IOException {
        // Acts only while a segment is open, so a second close does nothing and the hook runs once
        // per segment. currentStream is nulled before the hook runs, so the next write opens a new
        // segment even if the hook throws.
        if (currentStream != null) {
            currentStream.close();
            currentStream = null;
            postSegmentHook.accept(currentSegment);
        }

    }

    @Override
    public void flush() throws IOException {
        if (currentStream != null) {
            currentStream.flush();
        }
    }

    /**
     * Returns the Metadata of the most recently created segment. It stays set after close and is
     * null only before the first segment is created.
     */
    @Nullable
    public SegmentMetadataCollector.Metadata getCurrentSegment() {
        return currentSegment;
    }

    private OutputStream ensureSegment(int len) throws IOException {
        // Roll over to a new segment, keeping 100 KiB headroom below the maximum segment size.
        if (this.currentStream == null || currentStream.getCountCompressed() + len > maxSegmentSize - 100 * 1024L) {
            if (currentStream != null) {
                // Closes the finished segment and runs its post-segment hook before the next
                // segment is created.
                this.close();
            }
            currentStream = this.createSegment(segmentNumber.incrementAndGet());
        }
        return this.currentStream;
    }

    private CompressedCountingOutputStream createSegment(int segmentNumber) throws IOException {
        final String segmentName = compressionStreamFactory.createSegmentName(segmentFilenamePrefix, segmentNumber);
        final Path path = rootPath.resolve(segmentName);
        LOG.info("Creating new segment: {}", path);

        // With no options, Files.newOutputStream creates the file or truncates an existing file of
        // the same name.
        final OutputStream outputStream = Files.newOutputStream(path);
        try {

            // The segment is registered in the shared collector and recorded as current before the
            // wrappers are built, and both wrappers receive this same Metadata object.
            final SegmentMetadataCollector.Metadata segmentMetadata = metadataCollector.newSegment(segmentName);
            currentSegment = segmentMetadata;
            // Compression writes into the checksum stream, which writes to the file, so the
            // checksum stream sees the compressor's output rather than the raw input.
            final OutputStream hashingOutputStream = checksumType.wrapStream(outputStream, segmentMetadata);
            return compressionStreamFactory.createOutputStream(hashingOutputStream, segmentMetadata);

        } catch (IOException e) {
            // On an IOException the raw file stream is closed before the exception is rethrown.
            // The file stays on disk, its Metadata stays registered, and currentStream stays null.
            outputStream.close();
            throw e;
        }
    }

}
