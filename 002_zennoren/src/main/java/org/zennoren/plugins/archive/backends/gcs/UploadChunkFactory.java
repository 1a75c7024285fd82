/*
 * Splits a local file into byte-range chunks for a parallel composite upload. Each chunk gets a
 * start offset, a length, a name derived from the target object and a share of the document count.
 * Every chunk except the last has the same size and document share, and the last absorbs the
 * remaining bytes and documents. This keeps the totals exact and the list in offset order.
 */
package org.zennoren.plugins.archive.backends.gcs;

import com.github.joschi.jadconfig.util.Size;
import com.google.common.collect.ImmutableList;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.file.Path;
import java.util.List;

public class UploadChunkFactory {

    /**
     * Matches the most source objects a single GCS compose request accepts, so one compose call
     * can join every chunk.
     */
    private static final int MAX_UPLOAD_CHUNKS = 32;

    private final long minChunkSize;

    @Inject
    public UploadChunkFactory(@Named("archive_gcs_parallel_composite_upload_min_chunk_size") Size minChunkSize) {
        this.minChunkSize = minChunkSize.toBytes();
    }

    List<UploadChunk> createUploadChunks(String bucketName, String objectName, Path filePath, long fileSize, long documentCount) {
        ImmutableList.Builder<UploadChunk> uploadChunksBuilder = ImmutableList.builder();

        // Chunks are at least the configured minimum but large enough that 32 of them cover the
        // file. Example: a 100 MiB file with a 5 MiB minimum gives max(3.125 MiB, 5 MiB) = 5 MiB
        // chunks. A 320 MiB file gives 10 MiB chunks.
        long chunkSize = (long) Math.max(Math.ceil(fileSize / (double) MAX_UPLOAD_CHUNKS), minChunkSize);
        // Continuing the examples, this gives 20 chunks for 100 MiB and 32 for 320 MiB. fileSize
        // must be positive so that at least one chunk exists.
        int chunksAmount = Math.min((int) Math.ceil(fileSize / (double) chunkSize), MAX_UPLOAD_CHUNKS);
        // Rounding down means the last chunk takes the remainder. Example: 1005
        // documents over 10 chunks gives 100 per chunk.
        long docsPerChunk = documentCount / chunksAmount;

        // Every chunk but the last gets the full chunk size and the same document share, for
        // example 1003 documents over 20 chunks gives 50 each.
        for (int i = 0; i < (chunksAmount - 1); i++) {
            final long chunkStart = i * chunkSize;
            final String chunkName = objectName + "_chunk_" + i;

            uploadChunksBuilder.add(new UploadChunk(filePath, bucketName, chunkName, chunkStart, chunkSize, docsPerChunk));
        }

        // handle last chunk
        {
            final int lastChunkIndex = chunksAmount - 1;
            final long lastChunkStart = lastChunkIndex * chunkSize;
            final String lastChunkName = objectName + "_chunk_" + lastChunkIndex;

            // The last chunk takes whatever is left over. Example: 105 − 10 × 10 = 5 MiB, and 1005
            // − 100 × 9 = 105 documents when there are 10 chunks.
            final long lastChunkSize = fileSize - (chunkSize * lastChunkIndex);
            // With 1003 documents over 20 chunks, the last chunk gets 1003 − 50 × 19 = 53
            // documents.
            final long lastDocs = documentCount - (docsPerChunk * lastChunkIndex);

            uploadChunksBuilder.add(new UploadChunk(filePath, bucketName, lastChunkName, lastChunkStart, lastChunkSize, lastDocs));
        }

        return uploadChunksBuilder.build();
    }

    record UploadChunk(Path file, String bucket, String chunkName, long start, long length, long documentCount) {
    }
}
