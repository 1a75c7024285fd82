/*
 * Wraps segment file streams in the codec named by the config's segment compression type, and
 * builds file names with a matching suffix. On the write side, two size counters surround the
 * codec: the inner one counts bytes that reach the underlying stream after compression, and the
 * outer one counts bytes the caller writes before compression. Both feed the segment metadata
 * counters. The read side picks its codec from the same config value, so a segment decodes only
 * when read with the type it was written with. All three methods throw IllegalArgumentException
 * for a type their switch does not handle.
 */
package org.zennoren.plugins.archive.segment.compression;

import com.github.joschi.jadconfig.util.Size;
import com.github.luben.zstd.ZstdInputStream;
import com.github.luben.zstd.ZstdOutputStream;
import com.google.common.primitives.Ints;

import io.airlift.compress.snappy.SnappyFramedInputStream;
import io.airlift.compress.snappy.SnappyFramedOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.jpountz.lz4.LZ4BlockInputStream;
import net.jpountz.lz4.LZ4BlockOutputStream;
import net.jpountz.lz4.LZ4Factory;

import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.segment.SegmentMetadataCollector;
import org.zennoren.plugins.archive.segment.SizeCountingOutputStream;

public class CompressionStreamFactory {
    private final ArchiveConfig config;
    /**
     * 64 KiB (65536 bytes), clamped to int range by saturatedCast; used as the buffer size for the
     * NONE and GZIP streams.
     */
    private int bufferSize;

    public CompressionStreamFactory(ArchiveConfig config) {
        this.config = config;

        this.bufferSize = Ints.saturatedCast(Size.kilobytes(64).toBytes());
    }

    public CompressedCountingOutputStream createOutputStream(OutputStream outputStream,
                                                             SegmentMetadataCollector.Metadata segmentMetadata) throws IOException {
        // Sits directly on the raw stream, so it sees only compressed bytes, or plain bytes for
        // NONE.
        final SizeCountingOutputStream compressedCounter =
                new SizeCountingOutputStream(outputStream, segmentMetadata.getCompressedCounter());

        final OutputStream stream;

        switch(config.segmentCompressionType()) {
            case NONE:
                stream = new BufferedOutputStream(compressedCounter, bufferSize);
                break;
            case GZIP:
                stream = new GZIPOutputStream(compressedCounter, bufferSize);
                break;
            case SNAPPY:
                stream = new SnappyFramedOutputStream(compressedCounter);
                break;
            case LZ4:
                // LZ4 uses its own literal 64 KiB block size rather than bufferSize, with the
                // fastest pure-Java compressor.
                stream = new LZ4BlockOutputStream(compressedCounter, 1024 * 64, LZ4Factory.fastestJavaInstance().fastCompressor());
                break;
            case ZSTD:
                stream = new ZstdOutputStream(compressedCounter);
                break;
            default:
                throw new IllegalArgumentException("Unsupported compression type: " + config.segmentCompressionType().toString());
        }

        // Wraps the codec, so this counts bytes before compression; for NONE both counters end up
        // with the same total once the buffer is flushed.
        final SizeCountingOutputStream uncompressedCounter =
                new SizeCountingOutputStream(stream, segmentMetadata.getUncompressedCounter());

        return new CompressedCountingOutputStream(uncompressedCounter, compressedCounter);
    }


    public InputStream createInputStream(InputStream inputStream) throws IOException {
        switch(config.segmentCompressionType()) {
            case NONE:
                // NONE applies no decoding, only a 64 KiB read buffer.
                return new BufferedInputStream(inputStream, bufferSize);
            case GZIP:
                return new GZIPInputStream(inputStream);
            case SNAPPY:
                return new SnappyFramedInputStream(inputStream);
            case LZ4:
                return new LZ4BlockInputStream(inputStream, LZ4Factory.fastestJavaInstance().fastDecompressor());
            case ZSTD:
                return new ZstdInputStream(inputStream);
            default:
                throw new IllegalArgumentException("Unsupported compression type: " + config.segmentCompressionType().toString());
        }
    }

    public String createSegmentName(String segmentPrefix, int segmentNumber) {
        String segmentFilenameFormat;

        switch(config.segmentCompressionType()) {
            case NONE:
                segmentFilenameFormat = "%s-%d";
                break;
            case GZIP:
                segmentFilenameFormat = "%s-%d.gz";
                break;
            case SNAPPY:
                segmentFilenameFormat = "%s-%d.snappy";
                break;
            case LZ4:
                segmentFilenameFormat = "%s-%d.lz4";
                break;
            case ZSTD:
                segmentFilenameFormat = "%s-%d.zst";
                break;
            default:
                throw new IllegalArgumentException("Unsupported compression type: " + config.segmentCompressionType().toString());
        }

        // Locale.US keeps the formatted number in ASCII digits whatever the default locale is; for
        // example, prefix "archive", number 7 and ZSTD give "archive-7.zst".
        return String.format(Locale.US, segmentFilenameFormat, segmentPrefix, segmentNumber);
    }
}
