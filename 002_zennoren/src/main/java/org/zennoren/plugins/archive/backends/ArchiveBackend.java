package org.zennoren.plugins.archive.backends;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.scheduler.JobExecutionContext;
import org.joda.time.DateTime;

public interface ArchiveBackend {
    interface Factory<T extends ArchiveBackend> {
        T create(ArchiveBackendConfig backendConfig);
    }

    String id();

    String title();

    String description();

    /**
     * Must return the same path for the same id and date, because creation, deletion and metadata
     * loading each recompute it independently.
     */
    Path outputPath(String archiveId, DateTime archiveCreationDate);

    void createArchive(String archiveId,
                       String indexName,
                       Optional<Set<String>> streams,
                       ArchivingProgressMonitor progress,
                       DateTime archiveCreationDate,
                       long totalDocuments,
                       int parallelism) throws ArchivingException;

    void restoreArchive(IndexArchiveMetadata archive, JobExecutionContext ctx, AtomicLong restoreProgress, String indexNamePrefix) throws ArchivingException;

    void deleteArchive(CatalogEntryDTO catalogEntry);

    Path outputRootPath();

    Collection<IndexArchiveMetadata> loadAllMetadata() throws IOException;

    Optional<IndexArchiveMetadata> load(CatalogEntryDTO catalogEntry) throws IOException;

    ArchivingProgressMonitor createProgressMonitor(String indexName);

    /**
     * Takes the config being saved and returns the config that should be stored in its place.
     */
    ArchiveBackendConfig prepareConfigUpdate(ArchiveBackendConfig backendConfig);
}
