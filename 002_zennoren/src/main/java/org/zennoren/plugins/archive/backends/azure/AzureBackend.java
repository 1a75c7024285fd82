/*
 * Archives indexes into an Azure Blob Storage container by plugging Azure specifics into the
 * shared cloud archive flow of its superclass. At construction it turns the generic backend config
 * into Azure settings, and it builds an AzureContainerClient from them on first use.
 * createArchive, loadAllMetadata, load, segment download and path deletion all go through that one
 * cached client. prepareConfigUpdate carries the stored account key forward when an update asks to
 * keep it.
 */
package org.zennoren.plugins.archive.backends.azure;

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

public class AzureBackend extends AbstractCloudArchiveBackend {
    /**
     * Assisted-inject factory: callers pass only the ArchiveBackendConfig, and Guice supplies the
     * other constructor arguments.
     */
    public interface Factory extends ArchiveBackend.Factory<AzureBackend> {
        @Override
        AzureBackend create(ArchiveBackendConfig config);
    }
    private final AzureBackendSettingsDTOV1 backendSettings;
    /**
     * Null until getClient first runs, and not final because it is created lazily.
     */
    private AzureContainerClient containerClient;
    private final AzureContainerClientFactory containerClientFactory;
    @Inject
    public AzureBackend(@Assisted ArchiveBackendConfig config, 
                        ArchiveConfigProvider archiveConfigProvider, 
                        OutputTemplate.Factory outputTemplateFactory, 
                        IndexArchiveMetadata.Converter converter, 
                        ArchiveObjectMapperProvider objectMapperProvider, @Named("archive_scroll_batch_size") int scrollBatchSize, 
                        IndexTools indexTools, MessageFactory messageFactory, Messages messages, ArchiveMetadataService archiveMetadataService, 
                        IndexArchiveMetadataGenerator metadataGenerator, AzureContainerClientFactory containerClientFactory) {
        super(config, outputTemplateFactory, messageFactory, messages, objectMapperProvider, archiveConfigProvider, archiveMetadataService, indexTools, scrollBatchSize, metadataGenerator, converter);
        // Construction fails with IllegalArgumentException if the config holds settings for any
        // other backend type.
        this.backendSettings = this.fromDto(config.settings());
        this.containerClientFactory = containerClientFactory;
    }
    /**
     * Creates the client from the settings fixed at construction and reuses it afterwards, so a
     * settings change needs a new AzureBackend to take effect.
     */
    private AzureContainerClient getClient() {
        if (containerClient == null) {
            containerClient = containerClientFactory.create(backendSettings);
        }
        return containerClient;
    }
    @Override
    protected void deleteFromPath(final Path outputPath) {
        var client = this.getClient();
        client.deleteFromPath(outputPath);
    }
    @Override
    protected String backendSettingsSpoolDirectory() {
        return backendSettings.spoolDirectory();
    }
    @Override
    protected String bucketName() {
        // The container fills the bucket role in the shared cloud flow; prepareForArchive also
        // uses it in its error message.
        return backendSettings.container();
    }
    @Override
    protected void prepareForArchive(ArchiveBucketClient archiveBucketClient) {
        // Stops archiving with an IllegalStateException before any upload when the container is
        // missing, e.g. "Container <logs> does not exist."; the container is never created here.
        if (!archiveBucketClient.bucketExists()) {
            throw new IllegalStateException("Container <%s> does not exist.".formatted(this.bucketName()));
        }
    }
    @Override
    protected InputStream getSegmentInputStream(Path segmentPath) throws Exception {
        final AzureContainerClient client = getClient();
        // The string form of the segment path is used as the blob name to download.
        return client.downloadAsStream(segmentPath.toString());
    }
    @Override
    public void createArchive(String archiveId, String indexName, Optional<Set<String>> includedStreams,
                              ArchivingProgressMonitor monitor, DateTime archiveCreationDate, long documentCount, int parallelism) throws ArchivingException {
        // Delegates to the superclass overload and hands it the shared client as the bucket
        // client.
        this.createArchive(archiveId, indexName, includedStreams, monitor, archiveCreationDate, 
                documentCount, parallelism, this.getClient());
    }
    @Override
    public Collection<IndexArchiveMetadata> loadAllMetadata() {
        return this.loadAllMetadata(this.getClient());
    }
    @Override
    public Optional<IndexArchiveMetadata> load(CatalogEntryDTO catalogEntryDTO) throws IOException {
        return this.load(catalogEntryDTO, this.getClient());
    }
    @Override
    public ArchivingProgressMonitor createProgressMonitor(String indexName) {
        // Each call returns a new monitor for the given index.
        return new UploadingArchivingProgressMonitor(indexName);
    }
    @Override
    public ArchiveBackendConfig prepareConfigUpdate(ArchiveBackendConfig newConfig) {
        // Only Azure settings are accepted; any other type throws IllegalArgumentException instead
        // of being passed through.
        if (newConfig.settings() instanceof AzureBackendSettingsDTOV1 newSettings) {
            // The keep-value marker means the user left the key unchanged, so the stored encrypted
            // key from the current config is copied in; otherwise the marker itself would be saved
            // in place of the key. The inner build() also resets the type and clears an endpoint
            // without a scheme.
            if (newSettings.accountKey().isKeepValue()) {
                if (getConfig().settings() instanceof AzureBackendSettingsDTOV1 oldSettings) {
                    return newConfig.toBuilder()
                            .settings(newSettings.toBuilder()
                                    .accountKey(oldSettings.accountKey())
                                    .build())
                            .build();
                } else {
                    throw new IllegalArgumentException("Unexpected ArchiveBackendSettingsDTO <" + getConfig().settings().getClass() + ">");
                }
            } else {
                // Any key other than the keep-value marker is taken as given.
                return newConfig;
            }
        } else {
            throw new IllegalArgumentException("Unexpected ArchiveBackendSettingsDTO <" + newConfig.settings().getClass() + ">");
        }
    }
    private AzureBackendSettingsDTOV1 fromDto(ArchiveBackendSettingsDTO dto) {
        if (dto instanceof AzureBackendSettingsDTOV1 azureDto) {
            return azureDto;
        }
        throw new IllegalArgumentException("Unknown archive backend settings type: " + dto.getClass());
    }
}
