/*
 * Enumerates five segment compression options, with NONE meaning no compression.
 */
package org.zennoren.plugins.archive.segment.compression;

public enum CompressionType {
    NONE,
    GZIP,
    SNAPPY,
    LZ4,
    ZSTD
}
