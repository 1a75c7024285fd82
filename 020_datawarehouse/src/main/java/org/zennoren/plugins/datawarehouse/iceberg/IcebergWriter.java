/*
 * Buffers journal records into Iceberg tables, one channel per stream table, and commits them in
 * batches. write maps a record's stream ID to a table identifier and opens a channel on first use,
 * made of the table from the table provider and a fanout writer. It then converts the record to a
 * generic record, computes its partition key and hands it to that writer. flush closes every
 * writer, appends its data files to its table in one commit per table and starts a fresh channel
 * map; close only closes writers and commits nothing. A channel thus lives from the first write
 * after a flush until the next flush or close.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.iceberg.AppendFiles;
import org.apache.iceberg.PartitionKey;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.InternalRecordWrapper;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.io.DataWriteResult;
import org.apache.iceberg.io.FanoutDataWriter;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseJournalRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IcebergWriter implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(IcebergWriter.class);

    /**
     * Pairs a table with the fanout writer that collects its data files until the next flush.
     */
    record IcebergChannel(Table table, FanoutDataWriter<GenericRecord> writer) {}

    /**
     * Replaced by a new map on flush and close rather than cleared; volatile publishes the new
     * reference to other threads.
     */
    private volatile HashMap<TableIdentifier, IcebergChannel> openChannels;

    private final IcebergCatalog catalog;
    private final IcebergTableProvider tableProvider;

    /**
     * Handed to each new fanout writer as its target data-file size in bytes.
     */
    private final long icebergTargetFileSizeBytes;

    public IcebergWriter(IcebergCatalog catalog, IcebergTableProvider tableProvider, long icebergTargetFileSizeBytes) {
        this.catalog = catalog;
        this.tableProvider = tableProvider;

        openChannels = new HashMap<>();

        this.icebergTargetFileSizeBytes = icebergTargetFileSizeBytes;
    }

    public void flush() {
        LOG.info("Flushing tables: {}", openChannels);
        // The writer must be closed before its result is read. Then all its data files go into a
        // single append commit. A failing table is skipped, the others are still committed, and
        // the first failure is thrown once the map is reset.
        final List<RuntimeException> failures = new ArrayList<>();
        openChannels.values().forEach(channel -> {
            try {
                channel.writer.close();
            } catch (IOException e) {
                // The table's data files are not committed, and its channel is dropped along with
                // the others when the map is reset.
                failures.add(new UncheckedIOException(e));
                return;
            }
            AppendFiles append = channel.table.newAppend();
            DataWriteResult result = channel.writer.result();
            LOG.info("Result data files: {}", result.dataFiles());
            result.dataFiles().forEach(append::appendFile);
            try {
                append.commit();
            } catch (NoSuchTableException ignored) {
                // It is possible that table gets dropped by a full delete in Graylog, so we can ignore failing commits
                LOG.warn("Table <{}> got dropped by a full delete in Graylog. Ignoring failing commit.", channel.table.name());
            } catch (RuntimeException e) {
                failures.add(e);
                LOG.warn("Commit for table <{}> failed. Continuing with the remaining tables.", channel.table.name(), e);
            }
        });
        // Reset even when failures occurred, so a failed table's records are not retried by the
        // next flush; a later write for that stream opens a new channel.
        openChannels = new HashMap<>();
        if (!failures.isEmpty()) {
            // With three failures, for example, the first is thrown and the second and third are
            // attached to it as suppressed exceptions.
            final RuntimeException failure = failures.getFirst();
            failures.listIterator(1).forEachRemaining(failure::addSuppressed);
            throw failure;
        }
    }

    public void write(DataWarehouseJournalRecord journalRecord) {
        // not closing the writer here, it will be closed on flush.

        TableIdentifier tableIdentifier = IcebergCatalog.streamsTableIdentifier(journalRecord.streamId());
        // Opens a channel only for the first record of a table since the last flush or close; if
        // acquireChannel throws, nothing is stored and the next record tries again.
        IcebergChannel icebergChannel = openChannels.computeIfAbsent(tableIdentifier, this::acquireChannel);

        Schema schema = icebergChannel.table.schema();

        // Field names must match the table schema; the timestamp is stored as a UTC
        // OffsetDateTime, and the message bytes are wrapped without copying.
        GenericRecord record = GenericRecord.create(schema);
        record.setField("id", journalRecord.messageId());
        record.setField("timestamp", journalRecord.timestamp().atOffset(ZoneOffset.UTC));
        record.setField("raw", ByteBuffer.wrap(journalRecord.message()));
        record.setField("indexed", journalRecord.indexed());

        PartitionSpec partitionSpec = icebergChannel.table.spec();
        PartitionKey partitionKey = new PartitionKey(partitionSpec, schema);
        // The partition key is computed on a wrapper that presents the record's values in
        // Iceberg's internal representation, which the partition transforms read.
        InternalRecordWrapper recordWrapper = new InternalRecordWrapper(schema.asStruct());
        partitionKey.partition(recordWrapper.wrap(record));

        // A fanout writer keeps one open file per partition it has seen, so records of different
        // partitions may arrive in any order.
        icebergChannel.writer.write(record, partitionSpec, partitionKey);
    }

    @Override
    public void close() throws Exception {
        LOG.info("Closing Iceberg writer");
        // Every writer is closed even if some fail; the first failure is thrown with later ones
        // suppressed. Because nothing is committed here, records written since the last flush are
        // not appended to any table.
        Exception failure = null;
        for (final IcebergChannel channel : openChannels.values()) {
            try {
                channel.writer.close();
            } catch (Exception e) {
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

    private IcebergChannel acquireChannel(TableIdentifier tableIdentifier) {
        // Carries the catalog's backend ID, which the provider uses if it has to create the
        // namespace.
        final var namespaceMetadata = new NamespaceMetadata(catalog.backendId());

        LOG.info("Acquiring Iceberg channel for table <{}> ({})", tableIdentifier, namespaceMetadata);
        Table table = tableProvider.get(catalog, tableIdentifier, namespaceMetadata);
        return new IcebergChannel(table, IcebergWriterFactory.createFanoutWriter(table, icebergTargetFileSizeBytes));
    }
}
