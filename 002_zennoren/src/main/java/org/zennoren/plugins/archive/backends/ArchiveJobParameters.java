package org.zennoren.plugins.archive.backends;

import com.google.auto.value.AutoValue;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * What one archive run works on: the index, the streams to include (empty for all), the archive id,
 * the resolved output path, the document total and the number of parallel slices.
 */
@AutoValue
public abstract class ArchiveJobParameters {
    public abstract String indexName();

    public abstract Optional<Set<String>> includedStreams();

    public abstract String archiveId();

    public abstract Path outputPath();

    public abstract long totalDocuments();

    public abstract DateTime archiveCreationDate();

    public abstract int parallelism();

    /**
     * A file name inside the archive's output path, as the bucket key of that file.
     */
    public String withOutputPath(String fileName) {
        return outputPath().resolve(fileName).toString();
    }

    public static ArchiveJobParameters create(String indexName,
                                              Optional<Set<String>> includedStreams,
                                              String archiveId,
                                              Path outputPath,
                                              long totalDocuments,
                                              DateTime archiveCreationDate,
                                              int parallelism) {
        return new AutoValue_ArchiveJobParameters(indexName, includedStreams, archiveId, outputPath, totalDocuments, archiveCreationDate, parallelism);
    }
}
