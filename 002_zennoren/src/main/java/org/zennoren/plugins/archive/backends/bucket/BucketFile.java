package org.zennoren.plugins.archive.backends.bucket;

/**
 * A file stored in an object store bucket: its key and its size.
 */
public record BucketFile(String name, long sizeInBytes) {
}
