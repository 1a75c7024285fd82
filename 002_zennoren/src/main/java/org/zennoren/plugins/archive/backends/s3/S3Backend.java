/*
 * Connects the shared cloud archive logic to an S3 bucket. Archive creation, segment reads,
 * deletion and metadata loading all go to the base-class implementations, which receive an
 * S3ArchiveBucketClient. That client wraps an S3BackendClient built from the settings converted in
 * the constructor, and it is only created when an operation first needs it. The class itself also
 * merges secret-key changes during config updates, and it supplies the bucket name and spool
 * directory that the base class asks for.
 */
package org.zennoren.plugins.archive.backends.s3;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.archive.backends.AbstractCloudArchiveBackend;
import org.zennoren.plugins.archive.backends.ArchiveBackend;
import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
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
import org.graylog2.security.encryption.EncryptedValue;
import org.joda.time.DateTime;

public class S3Backend extends AbstractCloudArchiveBackend {

    /**
     * Converted once from the config given at construction, so this instance keeps these settings
     * even when a different config is prepared later.
     */
    final private S3BackendSettings backendSettings;
    /**
     * Null until s3ArchiveBucket() first builds it.
     */
    private S3ArchiveBucketClient s3ArchiveBucket;

    /**
     * Assisted-inject factory: the caller passes the backend config, and injection supplies every
     * other constructor argument.
     */
    public interface Factory extends ArchiveBackend.Factory<S3Backend> {

        @Override
        public S3Backend create(ArchiveBackendConfig config);
    }

    @Inject
    public S3Backend(@Assisted ArchiveBackendConfig config,
                     S3BackendSettings.Converter settingsConverter,
                     ArchiveConfigProvider archiveConfigProvider,
                     OutputTemplate.Factory outputTemplateFactory,
                     IndexArchiveMetadata.Converter converter,
                     ArchiveObjectMapperProvider objectMapperProvider,
                     @Named("archive_scroll_batch_size") int scrollBatchSize,
                     IndexTools indexTools,
                     MessageFactory messageFactory,
                     Messages messages,
                     ArchiveMetadataService archiveMetadataService,
                     IndexArchiveMetadataGenerator metadataGenerator) {
        super(config, outputTemplateFactory, messageFactory, messages, objectMapperProvider, archiveConfigProvider, archiveMetadataService, indexTools, scrollBatchSize, metadataGenerator, converter);

        this.backendSettings = settingsConverter.fromDto(config.settings());
    }

    /**
     * Builds the bucket client on the first call and returns the same instance afterwards, so the
     * AWS SDK clients are created at most once per backend through this method.
     */
    private S3ArchiveBucketClient s3ArchiveBucket() {
        if (s3ArchiveBucket == null) {
            this.s3ArchiveBucket = new S3ArchiveBucketClient(new S3BackendClient(backendSettings));
        }
        return this.s3ArchiveBucket;
    }

    @Override
    public ArchivingProgressMonitor createProgressMonitor(final String indexName) {
        // Uses the uploading monitor variant, which counts documents as their data reaches the
        // bucket.
        return new UploadingArchivingProgressMonitor(indexName);
    }

    @Override
    public void createArchive(String archiveId, String indexName, Optional<Set<String>> includedStreams, ArchivingProgressMonitor monitor, DateTime archiveCreationDate, long totalDocuments, int parallelism) throws ArchivingException {
        // The base implementation does the archiving; this override only adds the lazily built
        // bucket client.
        super.createArchive(archiveId, indexName, includedStreams, monitor, archiveCreationDate, totalDocuments, parallelism, s3ArchiveBucket());
    }

    @Override
    protected InputStream getSegmentInputStream(Path segmentPath) {
        // The segment path's string form is used directly as the object key.
        return s3ArchiveBucket().downloadAsStream(segmentPath.toString());
    }

    @Override
    protected void deleteFromPath(Path outputPath) {
        s3ArchiveBucket().deleteFromPath(outputPath);
    }

    @Override
    public Optional<IndexArchiveMetadata> load(CatalogEntryDTO catalogEntry) {
        return super.load(catalogEntry, s3ArchiveBucket());
    }

    @Override
    public Collection<IndexArchiveMetadata> loadAllMetadata() {
        return super.loadAllMetadata(s3ArchiveBucket());
    }

    @Override
    public ArchiveBackendConfig prepareConfigUpdate(ArchiveBackendConfig newConfig) {
        // Only the V1 settings DTO is accepted, and any other settings type throws. When no secret
        // key is submitted, newConfig is returned unchanged.
        if (newConfig.settings() instanceof S3BackendSettingsDTOV1 newSettings) {
            if (newSettings.awsSecretAccessKey().isEmpty()) {
                return newConfig;
            }
            var awsSecret = newSettings.awsSecretAccessKey().get();
            // A delete marker replaces the key with an unset encrypted value, so the stored config
            // no longer holds a secret.
            if (awsSecret.isDeleteValue()) {
                return newConfig.toBuilder()
                        .settings(newSettings.toBuilder()
                                .awsSecretAccessKey(EncryptedValue.createUnset())
                                .build())
                        .build();
            } else if (awsSecret.isKeepValue()) {
                // A keep marker copies the secret from the current config into the new settings,
                // or null if the current config had none. This step requires the current settings
                // to be V1 as well.
                if (this.getConfig().settings() instanceof S3BackendSettingsDTOV1 oldSettings) {
                    return newConfig.toBuilder()
                            .settings(newSettings.toBuilder()
                                    .awsSecretAccessKey(oldSettings.awsSecretAccessKey().orElse(null))
                                    .build())
                            .build();
                }
                throw new IllegalArgumentException("Unexpected ArchiveBackendSettingsDTO <" + this.getConfig().settings() + ">");
            }
        } else {
            throw new IllegalArgumentException("Unexpected ArchiveBackendSettingsDTO <" + newConfig.settings() + ">");
        }
        // Reached when the submitted secret is neither a delete nor a keep marker, so a newly
        // entered secret is stored as submitted.
        return newConfig;
    }

    @Override
    protected String backendSettingsSpoolDirectory() {
        return backendSettings.spoolDirectory();
    }

    @Override
    protected String bucketName() {
        return backendSettings.bucket();
    }

    @Override
    protected void prepareForArchive(ArchiveBucketClient archiveBucketClient) {
        // Uses the cached bucket client held in the field to make sure the bucket exists before
        // archive data is written.
        s3ArchiveBucket.createBucketIfNotExists();
    }
}
