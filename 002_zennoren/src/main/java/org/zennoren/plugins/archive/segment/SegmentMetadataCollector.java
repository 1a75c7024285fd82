/*
 * Keeps per-segment metadata in a concurrent map keyed by segment name.
 * RollingFileSegmentOutputStream obtains a Metadata from it for each new segment. Each Metadata
 * holds counters for compressed bytes, uncompressed bytes and documents, plus a hash. The counters
 * are exposed as live Counter objects that other code can increment.
 */
package org.zennoren.plugins.archive.segment;

import com.codahale.metrics.Counter;
import com.google.common.hash.HashCode;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This retains all the necessary state for counting documents and bytes
 * per segment.
 */
public class SegmentMetadataCollector {

    private final ConcurrentMap<String, Metadata> counters;

    public SegmentMetadataCollector() {
        this.counters = new ConcurrentHashMap<>();
    }

    public SegmentMetadataCollector.Metadata newSegment(String segmentName) {
        // putIfAbsent keeps any existing entry, so a repeated segment name returns the earlier
        // Metadata with its counts intact instead of a fresh one.
        this.counters.putIfAbsent(segmentName, new SegmentMetadataCollector.Metadata(segmentName));
        return getSegment(segmentName);
    }

    public SegmentMetadataCollector.Metadata getSegment(String segmentName) {
        // Returns null for any name that was never passed to newSegment.
        return this.counters.get(segmentName);
    }

    public static class Metadata {
        private final String segmentName;
        /**
         * Each counter starts at zero, and the metrics-library Counter can be incremented and read
         * from different threads.
         */
        private final Counter compressed;
        private final Counter uncompressed;
        private final Counter documents;
        /**
         * The hash is not final and stays null until setHash is called, so getHash returns null
         * before then.
         */
        private HashCode hash;

        public Metadata(String segmentName) {
            this.segmentName = segmentName;
            this.compressed = new Counter();
            this.uncompressed = new Counter();
            this.documents = new Counter();
        }

        public long uncompressedSize() {
            return this.uncompressed.getCount();
        }

        public long compressedSize() {
            return this.compressed.getCount();
        }

        public Counter getCompressedCounter() {
            return this.compressed;
        }

        public Counter getUncompressedCounter() {
            return this.uncompressed;
        }

        public Counter getDocumentCounter() {
            return this.documents;
        }

        public void setHash(HashCode hash) {
            this.hash = hash;
        }

        public HashCode getHash() {
            return this.hash;
        }

        public String getSegmentName() {
            return segmentName;
        }
    }
}
