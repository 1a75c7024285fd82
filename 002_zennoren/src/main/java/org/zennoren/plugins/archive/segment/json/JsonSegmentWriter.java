/*
 * Writes IndexDocuments as newline-delimited JSON into a rolling set of segment files, the format
 * the JSON segment reader parses line by line. Each document is serialized with Jackson, the
 * newline is appended, and the result goes to the rolling stream in a single write. The current
 * segment's document counter is incremented after each write. Callers can also pass pre-serialized
 * bytes, which must not contain their own newline, or the reader would see extra lines.
 */
package org.zennoren.plugins.archive.segment.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.annotation.Nullable;

import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.archive.segment.ArchiveSegmentWriter;
import org.zennoren.plugins.archive.segment.PostSegmentHook;
import org.zennoren.plugins.archive.segment.RollingFileSegmentOutputStream;
import org.zennoren.plugins.archive.segment.SegmentMetadataCollector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonSegmentWriter implements ArchiveSegmentWriter {
    private static final Logger LOG = LoggerFactory.getLogger(JsonSegmentWriter.class);
    private static final byte[] NEWLINE = "\n".getBytes(StandardCharsets.UTF_8);

    private final ObjectMapper objectMapper;
    private final RollingFileSegmentOutputStream stream;
    private final SegmentMetadataCollector metadataCollector;

    public JsonSegmentWriter(final Path rootPath, final ArchiveConfig config, final SegmentMetadataCollector metadataCollector,
                             final ObjectMapper objectMapper, final PostSegmentHook postSegmentHook,
                             @Nullable final Integer slice) throws IOException {
        this.objectMapper = objectMapper;
        this.metadataCollector = metadataCollector;
        stream = new RollingFileSegmentOutputStream(rootPath, config, metadataCollector, postSegmentHook, slice);
    }

    @Override
    public void write(IndexDocument indexDocument) throws IOException {
        LOG.trace("Write index document to segment: {}", indexDocument);

        write(objectMapper.writeValueAsBytes(indexDocument));
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        // Bytes.concat builds one array, so the document and its newline go to the stream in one
        // write call.
        stream.write(Bytes.concat(bytes, NEWLINE));

        // The count is skipped when the stream reports no current segment, so the document is
        // written but not counted.
        if (stream.getCurrentSegment() != null) {
            stream.getCurrentSegment().getDocumentCounter().inc();
        }
    }

    @Override
    public void close() throws IOException {
        // Flushing before closing pushes buffered and compressed bytes through the counting
        // streams before the segment ends.
        stream.flush();
        stream.close();
    }
}
