/*
 * Archive backend that writes and reads archives in a Google Cloud Storage bucket, created through
 * assisted injection with its settings taken from the backend config. Each operation opens a new
 * GcsBucketClient from the factory with the same settings, passes it to the matching superclass
 * routine or calls it directly, and closes it when the call ends, so no client is kept between
 * calls. The settings supply the spool directory and bucket name the superclass asks for, and
 * preparation refuses to archive when the bucket is missing.
 */
package org.zennoren.plugins.archive.backends.gcs;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.archive.backends.AbstractCloudArchiveBackend;
import org.zennoren.plugins.archive.backends.ArchiveBackend;
import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
import org.zennoren.plugins.archive.backends.ArchiveBackendSettingsDTO;
import org.zennoren.plugins.archive.backends.ArchiveBucketClient;
import org.zennoren.plugins.archive.backends.OutputTemplate;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;
import org.zennoren.plugins.archive.job.UploadingArchivingProgressMonitor;
import org.zennoren.plugins.archive.json.ArchiveObjectMapperProvider;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadataGenerator;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.plugin.MessageFactory;
import org.joda.time.DateTime;

public class GcsBackend extends AbstractCloudArchiveBackend {

    private final GcsBackendSettingsDTOV1 backendSettings;
    private final GcsBucketFactory gcsBucketFactory;

    /**
     * Assisted-injection factory: callers pass only the ArchiveBackendConfig, and the other
     * constructor arguments come from the injector.
     */
    public interface Factory extends ArchiveBackend.Factory<GcsBackend> {
        @Override
        GcsBackend create(ArchiveBackendConfig config);
    }

    @Inject
    public GcsBackend(@Assisted ArchiveBackendConfig config,
                      OutputTemplate.Factory outputTemplateFactory,
                      MessageFactory messageFactory,
                      Messages messages,
                      ArchiveObjectMapperProvider objectMapperProvider,
                      ArchiveConfigProvider archiveConfigProvider,
                      ArchiveMetadataService archiveMetadataService,
                      IndexTools indexTools,
                      @Named("archive_scroll_batch_size") int scrollBatchSize,
                      IndexArchiveMetadataGenerator metadataGenerator,
                      IndexArchiveMetadata.Converter converter,
                      GcsBucketFactory gcsBucketFactory) {
        super(config, outputTemplateFactory, messageFactory, messages, objectMapperProvider, archiveConfigProvider, archiveMetadataService, indexTools, scrollBatchSize, metadataGenerator, converter);
        // Construction fails with IllegalArgumentException when the config holds settings of
        // another backend type, so every later call can use the GCS settings directly.
        this.backendSettings = fromDto(config.settings());

        this.gcsBucketFactory = gcsBucketFactory;
    }

    @Override
    protected InputStream getSegmentInputStream(final Path segmentPath) {
        try (final GcsBucketClient gcsBucket = this.gcsBucketFactory.create(this.backendSettings)) {
            return gcsBucket.downloadAsStream(segmentPath.toString());
        }
    }

    @Override
    protected void deleteFromPath(final Path outputPath) {
        try (final GcsBucketClient gcsBucket = this.gcsBucketFactory.create(this.backendSettings)) {
            gcsBucket.deleteFromPath(outputPath);
        }
    }

    @Override
    public Collection<IndexArchiveMetadata> loadAllMetadata() {
        // Delegates to the superclass overload that takes a bucket client, supplying a client that
        // is closed once that overload has returned the collection.
        try (final GcsBucketClient gcsBucket = this.gcsBucketFactory.create(this.backendSettings)) {
            return loadAllMetadata(gcsBucket);
        }
    }

    @Override
    public Optional<IndexArchiveMetadata> load(CatalogEntryDTO catalogEntry) throws IOException {
        try (final GcsBucketClient gcsBucket = this.gcsBucketFactory.create(this.backendSettings)) {
            return load(catalogEntry, gcsBucket);
        }
    }

    @Override
    public ArchivingProgressMonitor createProgressMonitor(String indexName) {
        // A new monitor is created on each call for the given index name.
        return new UploadingArchivingProgressMonitor(indexName);
    }

    @Override
    public void createArchive(String archiveId, String indexName, Optional<Set<String>> includedStreams, ArchivingProgressMonitor progressMonitor, DateTime archiveCreationDate, long totalDocuments, int parallelism) throws ArchivingException {
        // The outer try turns any failure, including one from creating or closing the client, into
        // an ArchivingException, while an ArchivingException thrown inside passes through
        // unchanged instead of being wrapped again.
        try {
            try (final GcsBucketClient gcsBucket = this.gcsBucketFactory.create(this.backendSettings)) {
                createArchive(archiveId, indexName, includedStreams, progressMonitor, archiveCreationDate, totalDocuments, parallelism, gcsBucket);
            }
        } catch (final ArchivingException e) {
            throw e;
        } catch (final Exception e) {
            throw new ArchivingException(e);
        }
    }

    @Override
    protected String backendSettingsSpoolDirectory() {
        return this.backendSettings.spoolDirectory();
    }

    @Override
    protected String bucketName() {
        return this.backendSettings.bucket();
    }

    @Override
    protected void prepareForArchive(final ArchiveBucketClient archiveBucketClient) {
        if (!archiveBucketClient.bucketExists()) {
            throw new IllegalStateException("Bucket %s not exists.".formatted(bucketName()));
        }
    }

    /**
     * Accepts only GCS settings; any other type raises IllegalArgumentException with the settings'
     * toString in the message, and a null dto fails with NullPointerException from that toString
     * call.
     */
    private GcsBackendSettingsDTOV1 fromDto(final ArchiveBackendSettingsDTO dto) {
        if (dto instanceof final GcsBackendSettingsDTOV1 gcsDto) {
            return gcsDto;
        }
        throw new IllegalArgumentException("Unknown archive backend settings type: " + dto.toString());
    }
}
