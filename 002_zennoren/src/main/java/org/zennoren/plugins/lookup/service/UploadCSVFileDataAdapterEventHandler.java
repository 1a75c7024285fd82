/*
 * Keeps files uploaded for CSV upload data adapters tied to the adapters that use them. When
 * adapters are updated, each matching adapter's file is marked non-temporary and tagged with the
 * adapter's id. When adapters are deleted, every file carrying a deleted adapter's id is removed.
 * The DATA_ADAPTER_ID_KEY metadata entry links the two paths. It is written as an ObjectId in
 * setAdapterFileMetadata and looked up as an ObjectId in deleteAdapterFiles, so both sides must
 * keep that type for deletions to find the files.
 */
package org.zennoren.plugins.lookup.service;

import com.google.common.eventbus.Subscribe;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.bson.types.ObjectId;
import org.zennoren.plugins.files.FileService;
import org.zennoren.plugins.lookup.adapters.UploadCSVFileDataAdapter;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.lookup.db.DBDataAdapterService;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.lookup.events.DataAdaptersDeleted;
import org.graylog2.lookup.events.DataAdaptersUpdated;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class UploadCSVFileDataAdapterEventHandler {
    private static final Logger LOG = LoggerFactory.getLogger(UploadCSVFileDataAdapterEventHandler.class);
    public static final String DATA_ADAPTER_ID_KEY = "dataAdapterId";

    private final DBDataAdapterService dbDataAdapterService;
    private final FileService fileService;

    @Inject
    public UploadCSVFileDataAdapterEventHandler(DBDataAdapterService dbDataAdapterService,
                                                FileService fileService,
                                                ClusterEventBus eventBus) {
        this.dbDataAdapterService = dbDataAdapterService;
        this.fileService = fileService;
        // Registering with the cluster event bus is what delivers DataAdaptersUpdated and
        // DataAdaptersDeleted events to the @Subscribe methods below.
        eventBus.registerClusterEventSubscriber(this);
    }

    @Subscribe
    public void setAdapterFilesNotTemporary(DataAdaptersUpdated updated) {
        // The stream sits in try-with-resources so the database stream is closed. The type filter
        // keeps only upload adapters, because setAdapterFileMetadata casts the config to
        // UploadCSVFileDataAdapter.Config.
        try (final Stream<DataAdapterDto> dataAdapterStream = dbDataAdapterService.streamByIds(updated.ids())) {
            dataAdapterStream.filter(dataAdapterDto -> dataAdapterDto.config().type().equals(UploadCSVFileDataAdapter.NAME))
                    .forEach(this::setAdapterFileMetadata);
        }
    }

    /**
     * Public so other code can tag an adapter's file directly. It returns the file id taken from
     * the adapter config.
     */
    public String setAdapterFileMetadata(DataAdapterDto dataAdapterDto) {
        final Map<String, Object> metadata = new HashMap<>();
        // An adapter without an id gets no adapter-id entry, so deleteAdapterFiles will never find
        // its file by adapter id.
        if (dataAdapterDto.id() != null) {
            metadata.put(DATA_ADAPTER_ID_KEY, new ObjectId(dataAdapterDto.id()));
        }
        metadata.put("temporary", false);
        // The cast throws ClassCastException for any other adapter config type, so callers must
        // pass only upload adapters.
        final String fileId = UploadCSVFileDataAdapter.Config.class.cast(dataAdapterDto.config()).fileId();
        fileService.setAdditionalMetadata(fileId, metadata);
        return fileId;
    }

    @Subscribe
    public void deleteAdapterFiles(DataAdaptersDeleted deleted) {
        // Each deleted id is turned into an ObjectId, which throws if the id is not a valid
        // ObjectId string. All files whose metadata holds that id are deleted one by one, and each
        // deletion is logged.
        deleted.ids().forEach(adapterId -> {
            StreamSupport.stream(fileService.findAllWithMetadata(DATA_ADAPTER_ID_KEY, new ObjectId(adapterId)).spliterator(), false)
                    .forEach(fileId -> {
                        fileService.delete(fileId);
                        LOG.info("Deleted file for CSV File (upload) adapter [{}].", fileId);
                    });
        });
    }
}
