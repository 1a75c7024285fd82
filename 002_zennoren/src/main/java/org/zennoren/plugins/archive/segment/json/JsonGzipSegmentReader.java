/*
 * Reads a segment as newline-delimited JSON, one IndexDocument per line, decoding it with
 * whichever codec the config's compression type selects. Parsing is lazy: the iterator reads one
 * line from the shared BufferedReader only when hasNext is called. Blank lines yield
 * Optional.empty, and unparsable lines end iteration with an unchecked exception. Every iterator
 * uses the same reader, so a second iterator continues from wherever the first one stopped rather
 * than restarting the segment.
 */
package org.zennoren.plugins.archive.segment.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.archive.segment.ArchiveSegmentReader;
import org.zennoren.plugins.archive.segment.compression.CompressionStreamFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonGzipSegmentReader implements ArchiveSegmentReader, Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(JsonGzipSegmentReader.class);

    private final Path path;
    private final ObjectMapper objectMapper;
    private final BufferedReader reader;
    private final InputStream inputStream;

    public JsonGzipSegmentReader(final Path path, final InputStream inputStream, final ArchiveConfig config, final ObjectMapper objectMapper) throws IOException {
        this.path = path;
        this.objectMapper = objectMapper;

        // Creating a codec stream such as GZIP can read from the input and fail; the raw stream is
        // closed here because the constructor throws and no caller gets an object to close.
        try {
            this.inputStream = new CompressionStreamFactory(config).createInputStream(inputStream);
        } catch (IOException e) {
            inputStream.close();

            throw e;
        }

        // Lines are decoded as UTF-8, matching the bytes the JSON writer produces.
        this.reader = new BufferedReader(new InputStreamReader(this.inputStream, StandardCharsets.UTF_8));
    }

    @Override
    public void close() throws IOException {
        reader.close();
        inputStream.close();
    }

    @Override
    public Iterator<Optional<IndexDocument>> iterator() {
        // No new stream is opened here; the returned iterator consumes the one shared reader.
        return new SegmentIterator(reader, objectMapper, path);
    }

    private static class SegmentIterator implements Iterator<Optional<IndexDocument>> {
        private final BufferedReader reader;
        private final ObjectMapper objectMapper;
        private final Path filePath;

        private String nextLine = null;
        /**
         * Counts lines read so far, including blank ones, so messages match line numbers in the
         * file.
         */
        private long line = 0;

        public SegmentIterator(BufferedReader reader, ObjectMapper objectMapper, Path filePath) {
            this.reader = reader;
            this.objectMapper = objectMapper;
            this.filePath = filePath;
        }

        /**
         * Reads and buffers one line unless one is already buffered, and next returns that line. line is 1-based after
         * the first call, so error messages name the line that was read.
         */
        @Override
        public boolean hasNext() {
            if (nextLine != null) {
                return true;
            }

            try {
                nextLine = reader.readLine();
                line += 1;
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to read document from segment " + filePath + " at line " + line, e);
            }

            return nextLine != null;
        }

        @Override
        public Optional<IndexDocument> next() {
            // nextLine is null unless hasNext has buffered a line that next has not yet returned.
            if (nextLine == null) {
                throw new NoSuchElementException("No more documents to read");
            }

            final String current = nextLine;
            nextLine = null;

            // Empty lines are skipped and yield an empty result
            if (current.isEmpty()) {
                LOG.debug("Ignoring empty line in {} line {}", filePath, line);

                return Optional.empty();
            }

            try {
                // Each non-empty line must hold exactly one complete JSON document; a parse error
                // is wrapped in RuntimeException because Iterator.next cannot throw IOException.
                return Optional.of(objectMapper.readValue(current, IndexDocument.class));
            } catch (IOException e) {
                throw new RuntimeException("Error deserializing document", e);
            }
        }
    }
}
