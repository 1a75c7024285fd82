/*
 * Buffers journal records into Parquet data files for per-stream Iceberg tables and commits them
 * on flush. The first record for a stream since the last flush opens a channel: it creates the
 * namespace and table if they are missing, and builds a fanout writer. Each later record is routed
 * to its hour partition and written through that channel. A call to flush closes every writer,
 * appends its data files to its table in one commit per table, and then starts a new, empty
 * channel map. A call to close only closes the writers and commits nothing. The caller must flush
 * before closing, or the buffered data is not committed.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import de.huxhorn.sulky.ulid.ULID;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.iceberg.AppendFiles;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.PartitionKey;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.SortOrder;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.InternalRecordWrapper;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.io.DataWriteResult;
import org.apache.iceberg.io.FanoutDataWriter;
import org.apache.iceberg.io.OutputFileFactory;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseJournalRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IcebergWriter implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(IcebergWriter.class);

    /**
     * Replaced by a fresh map after every flush and close, so the next write for any stream
     * acquires a new channel.
     */
    private volatile HashMap<TableIdentifier, IcebergChannel> openChannels;
    private final IcebergCatalog catalog;
    private final InternalRecordWrapper recordWrapper;
    private final PartitionSpec partitionSpec;
    private final SortOrder sortOrder;

    public IcebergWriter(IcebergCatalog catalog) {
        this.catalog = catalog;
        openChannels = new HashMap<>();
        // Partitions by the hour of the timestamp: records at 10:05 and 10:42 UTC share one
        // partition, and one at 11:01 goes to the next.
        partitionSpec = PartitionSpec.builderFor(IcebergCatalogSchema.SCHEMA)
                .hour(IcebergCatalogSchema.COLUMN_TIMESTAMP)
                .build();
        // Newest records sort first; this order is applied only to tables this writer creates.
        sortOrder = SortOrder.builderFor(IcebergCatalogSchema.SCHEMA)
                .desc(IcebergCatalogSchema.COLUMN_TIMESTAMP)
                .build();
        // Converts generic field values, such as the OffsetDateTime timestamp, into the internal
        // form PartitionKey needs to compute hour buckets.
        recordWrapper = new InternalRecordWrapper(IcebergCatalogSchema.SCHEMA.asStruct());
    }

    /**
     * Each writer must be closed before its result is read. A failing table is skipped, the others
     * are still committed, and the first failure is thrown once the map is replaced.
     */
    public void flush() {
        LOG.info("Flushing tables: {}", openChannels);

        final List<RuntimeException> failures = new ArrayList<>();
        openChannels.values().forEach(channel -> {
            try {
                channel.writer.close();
            } catch (IOException e) {
                failures.add(new UncheckedIOException(e));
                // A writer that fails to close has no result to read, so its table's commit is
                // skipped.
                return;
            }
            // All data files a channel produced since it was opened go into one append per table.
            AppendFiles appendFiles = channel.table.newAppend();
            DataWriteResult result = channel.writer.result();
            LOG.info("Result data files: {}", result.dataFiles());
            result.dataFiles().forEach(appendFiles::appendFile);
            try {
                appendFiles.commit();
            } catch (NoSuchTableException ignored) {
                // when users delete entire streams in Graylog, the underlying table gets deleted...
                // in such cases, ignore the commit after deletion of the table
                LOG.warn("Table <{}> got dropped by a full delete in Graylog. Ignoring failing commit.", channel.table.name());
            } catch (RuntimeException e) {
                failures.add(e);
                LOG.warn("Commit for table <{}> failed. Continuing with the remaining tables.", channel.table.name(), e);
            }
        });

        // The map is replaced even when a table failed, so records from failed channels are not
        // retried here.
        openChannels = new HashMap<>();
        if (!failures.isEmpty()) {
            final RuntimeException failure = failures.getFirst();
            // The first failure is thrown, and later failures are attached to it so none is lost.
            failures.listIterator(1).forEachRemaining(failure::addSuppressed);
            throw failure;
        }
    }

    public void write(DataWarehouseJournalRecord journalRecord) {
        final TableIdentifier tableIdentifier = IcebergCatalogSchema.streamsTableIdentifier(journalRecord.streamId());
        // The lookup and catalog calls in acquireChannel run only once per stream until the next
        // flush or close.
        final IcebergChannel icebergChannel = openChannels.computeIfAbsent(tableIdentifier, this::acquireChannel);
        GenericRecord record = GenericRecord.create(IcebergCatalogSchema.SCHEMA);
        record.setField(IcebergCatalogSchema.COLUMN_ID, journalRecord.messageId());
        // Converting to UTC yields an OffsetDateTime, the value type the schema's
        // timestamp-with-zone column expects.
        record.setField(IcebergCatalogSchema.COLUMN_TIMESTAMP, journalRecord.timestamp().atOffset(ZoneOffset.UTC));
        record.setField(IcebergCatalogSchema.COLUMN_RAW, ByteBuffer.wrap(journalRecord.message()));
        // The key is computed for each record, because two records in one stream can fall into
        // different hour partitions.
        PartitionKey partitionKey = new PartitionKey(partitionSpec, IcebergCatalogSchema.SCHEMA);
        partitionKey.partition(recordWrapper.wrap(record));
        // The fanout writer keeps a separate open file for each partition it sees, so records need
        // not arrive grouped by hour.
        icebergChannel.writer.write(record, partitionSpec, partitionKey);
    }

    /**
     * Close commits nothing, so records written since the last flush are not committed; it only
     * closes the open writers.
     */
    @Override
    public void close() throws Exception {
        LOG.info("Closing Iceberg writer");
        Exception failure = null;
        for (final IcebergChannel channel : openChannels.values()) {
            try {
                channel.writer.close();
            } catch (Exception e) {
                // The first exception is the one thrown, later ones are suppressed into it, and
                // every writer is still attempted.
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        openChannels = new HashMap<>();
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Pairs a table with its writer, so flush knows which table each writer's data files are
     * committed to.
     */
    record IcebergChannel(Table table, FanoutDataWriter<GenericRecord> writer) {}

    private IcebergChannel acquireChannel(TableIdentifier tableIdentifier) {
        // The namespace records the backend id of the catalog that created it.
        final NamespaceMetadata namespaceMetadata = new NamespaceMetadata(catalog.backendId());
        LOG.info("Acquiring Iceberg channel for table <{}> ({})", tableIdentifier, namespaceMetadata);

        if (!catalog.namespaceExists(tableIdentifier.namespace())) {
            catalog.createNamespace(tableIdentifier.namespace(), namespaceMetadata);
        }

        Table table;
        if (catalog.tableExists(tableIdentifier)) {
            table = catalog.loadTable(tableIdentifier);
            // An existing table has its properties synced to the catalog's, while a new table gets
            // the hourly partitioning and descending sort.
            catalog.ensureTableProperties(table);
        } else {
            table = catalog.createTable(tableIdentifier, IcebergCatalogSchema.SCHEMA, partitionSpec, sortOrder);
        }

        FanoutDataWriter<GenericRecord> dataWriter = new FanoutDataWriter<>(
                ParquetFileWriterFactory.create(table),
                OutputFileFactory.builderFor(table, 1, 1).format(FileFormat.PARQUET).operationId(new ULID().nextULID()).build(),
                table.io(),
                10 * 1024 * 1024
        );
        return new IcebergChannel(table, dataWriter);
    }
}
