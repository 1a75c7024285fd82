/*
 * Turns index documents into newline-delimited JSON: each document is serialized with the supplied
 * ObjectMapper and appended as one line to a RollingFileSegmentOutputStream. Both write methods
 * end in the raw-bytes write, so bytes serialized elsewhere get the same line framing. Calling
 * close flushes and then closes the stream.
 */
package org.zennoren.plugins.archive.segment.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.archive.segment.ArchiveSegmentWriter;
import org.zennoren.plugins.archive.segment.RollingFileSegmentOutputStream;
import org.zennoren.plugins.archive.segment.SegmentMetadataCollector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonGzipSegmentWriter implements ArchiveSegmentWriter {
    private static final Logger LOG = LoggerFactory.getLogger(JsonGzipSegmentWriter.class);
    private static final byte[] NEWLINE = "\n".getBytes(StandardCharsets.UTF_8);

    private final ObjectMapper objectMapper;
    private final OutputStream stream;

    public JsonGzipSegmentWriter(Path rootPath,
                                 ArchiveConfig config,
                                 SegmentMetadataCollector totalCounter,
                                 ObjectMapper objectMapper) throws IOException {
        this.objectMapper = objectMapper;

        // The metadata collector is passed straight to the stream, and the segment callback does
        // nothing.
        this.stream = new RollingFileSegmentOutputStream(rootPath, config, totalCounter, segment -> {}, null);
    }

    @Override
    public void write(IndexDocument indexDocument) throws IOException {
        LOG.trace("Write index document to segment: {}", indexDocument);
        write(objectMapper.writeValueAsBytes(indexDocument));
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        // Joining the record and the newline sends both in one write call, so a 10-byte record
        // becomes an 11-byte write.
        this.stream.write(Bytes.concat(bytes, NEWLINE));
    }

    @Override
    public void close() throws IOException {
        // Flushing first pushes any buffered bytes out before the stream is closed.
        stream.flush();
        stream.close();
    }
}
