package org.zennoren.plugins.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.zennoren.plugins.lookup.adapters.UploadCSVFileDataAdapter;
import org.zennoren.plugins.lookup.service.UploadCSVFileDataAdapterEventHandler;
import org.graylog2.lookup.db.DBDataAdapterService;
import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Files of CSV File (upload) adapters that were created before uploads were tagged get the
 * metadata that later adapters get when they are saved: not temporary, and the adapter's id, so
 * that deleting the adapter deletes its file. Running it again sets the same values.
 */
public class V20210810120000_MigrateExistingCSVFileMetadata extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20210810120000_MigrateExistingCSVFileMetadata.class);

    private final DBDataAdapterService dbDataAdapterService;
    private final UploadCSVFileDataAdapterEventHandler eventHandler;

    @Inject
    public V20210810120000_MigrateExistingCSVFileMetadata(DBDataAdapterService dbDataAdapterService,
                                                          UploadCSVFileDataAdapterEventHandler eventHandler) {
        this.dbDataAdapterService = dbDataAdapterService;
        this.eventHandler = eventHandler;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2021-08-10T12:00:00Z");
    }

    @Override
    public void upgrade() {
        dbDataAdapterService.findAll().stream()
                .filter(dto -> dto.config() != null && UploadCSVFileDataAdapter.NAME.equals(dto.config().type()))
                .forEach(dto -> {
                    final String fileId = eventHandler.setAdapterFileMetadata(dto);
                    LOG.info("Set metadata of file <{}> of CSV File (upload) data adapter <{}>", fileId, dto.name());
                });
    }
}
