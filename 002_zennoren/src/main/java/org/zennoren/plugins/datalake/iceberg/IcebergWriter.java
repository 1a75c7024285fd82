/*
 * Writes journal records into per-stream Iceberg tables and commits them in batches. write maps a
 * record's stream to a table and opens a channel (the table plus a fanout Parquet writer) on first
 * use. It then fills a row of the table's schema and passes it to the writer under its partition
 * key. flush closes every writer before appending any data files, commits each table separately,
 * then drops all channels, so the next write reopens the table and creates a new writer. Channels
 * live in a concurrent map shared by write, flush and close.
 */
package org.zennoren.plugins.datalake.iceberg;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.iceberg.AppendFiles;
import org.apache.iceberg.PartitionKey;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.InternalRecordWrapper;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.io.BulkDeletionFailureException;
import org.apache.iceberg.io.DataWriteResult;
import org.apache.iceberg.io.FanoutDataWriter;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.datalake.output.DataLakeJournalRecord;
import org.zennoren.plugins.datalake.output.DataLakeJournalRecordV2;
import org.zennoren.plugins.datalake.output.JournalRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IcebergWriter implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(IcebergWriter.class);
    /**
     * One channel per table identifier; flush and close both empty it.
     */
    private final Map<TableIdentifier, IcebergChannel> openChannels;
    private final IcebergCatalog catalog;
    private final IcebergTableProvider tableProvider;
    private final ObjectMapper objectMapper;
    /**
     * Passed to every fanout writer as the size at which it rolls over to a new data file.
     */
    private final long icebergTargetFileSizeBytes;

    public IcebergWriter(
            IcebergCatalog catalog,
            IcebergTableProvider tableProvider,
            ObjectMapper objectMapper,
            long icebergTargetFileSizeBytes) {
        this.catalog = catalog;
        this.tableProvider = tableProvider;
        this.openChannels = new ConcurrentHashMap<>();
        this.objectMapper = objectMapper;
        this.icebergTargetFileSizeBytes = icebergTargetFileSizeBytes;
    }

    public void flush() {
        LOG.debug("Flushing tables: {}", openChannels);
        // Collects both writer-close failures and per-table commit failures; the first becomes the
        // cause of the thrown exception.
        final List<Exception> writeExceptions = new ArrayList<>(openChannels.size());

        // Close all iceberg writers
        openChannels.values().forEach(channel -> {
            try {
                channel.writer.close();
            } catch (Exception e) {
                writeExceptions.add(e);
                LOG.warn("Failed to close an iceberg-writer. Try to close the remaining writers before removing internal state and starting over.", e);
            }
        });

        // when any writer fails to close, reset the internal state, discard the data
        // and throw a commit exception
        if (!writeExceptions.isEmpty()) {
            // This path appends nothing to any table, not even to tables whose writers closed
            // successfully.
            openChannels.clear();
            final var commitException = new IcebergCommitException(writeExceptions.getFirst());
            // listIterator(1) skips the first failure, which is already the cause. With three
            // failures, the other two are attached as suppressed.
            writeExceptions.listIterator(1).forEachRemaining(commitException::addSuppressed);
            throw commitException;
        }

        // No exception so we can now append results to tables
        openChannels.values().forEach(channel -> {
            final AppendFiles appendFiles = channel.table.newAppend();
            // The result is read only after every writer has been closed above, so it holds the
            // complete list of written data files.
            final DataWriteResult result = channel.writer.result();
            LOG.debug("Result data files: {}", result.dataFiles());
            result.dataFiles().forEach(appendFiles::appendFile);

            try {
                // Each table commits on its own. For a missing table the data files are written
                // but never appended. A metadata cleanup failure still counts as a successful
                // commit. Any other runtime failure is collected and the loop goes on to the next
                // table.
                appendFiles.commit();
            } catch (NoSuchTableException ignored) {
                // table might have been removed externally
                LOG.warn("Table <{}> doesn't exist. Ignoring failing commit.", channel.table.name());
            } catch (BulkDeletionFailureException e) {
                LOG.warn("Commit for table <{}> succeeded, but cleanup of old metadata files failed. "
                        + "Orphaned metadata files may remain in storage.", channel.table.name(), e);
            } catch (RuntimeException e) {
                writeExceptions.add(e);
                LOG.warn("Commit for table <{}> failed. Continuing with the remaining tables.", channel.table.name(), e);
            }
        });
        // all fanout writers are closed, so the channels are dropped
        openChannels.clear();
        // Rows for tables whose commit failed are not retried, because their channels were just
        // dropped.
        if (!writeExceptions.isEmpty()) {
            final var commitException = new IcebergCommitException(writeExceptions.getFirst());
            writeExceptions.listIterator(1).forEachRemaining(commitException::addSuppressed);
            throw commitException;
        }
    }

    public void write(JournalRecord journalRecord) {
        var tableIdentifier = IcebergCatalog.streamsTableIdentifier(journalRecord.streamId());
        // The first record for a stream calls acquireChannel, which may create the namespace and
        // table and apply pending schema updates before any row is built.
        final IcebergChannel icebergChannel = openChannels.computeIfAbsent(tableIdentifier, this::acquireChannel);
        final Schema schema = icebergChannel.table.schema();
        final GenericRecord record = GenericRecord.create(schema);
        record.setField(IcebergSchemaRegistry.COLUMN_ID, journalRecord.messageId());
        // The instant is stored as an OffsetDateTime at UTC.
        record.setField(IcebergSchemaRegistry.COLUMN_TIMESTAMP, journalRecord.timestamp().atOffset(ZoneOffset.UTC));
        if (journalRecord instanceof DataLakeJournalRecord v1) {
            // DataLakeJournalRecord only supports the raw field
            record.setField(IcebergSchemaRegistry.COLUMN_RAW, ByteBuffer.wrap(v1.message()));
        } else if (journalRecord instanceof DataLakeJournalRecordV2 v2) {
            try {
                final IndexDocument indexDocument = v2.indexDocument();
                // write interesting fields to iceberg
                record.setField(IcebergSchemaRegistry.COLUMN_RAW, ByteBuffer.wrap(objectMapper.writeValueAsBytes(indexDocument)));
                record.setField(IcebergSchemaRegistry.COLUMN_SOURCE, IcebergUtils.normalizeToLowerCase(indexDocument.getSource()));
                record.setField(IcebergSchemaRegistry.COLUMN_STREAMS, indexDocument.getStreams());
                final Map<String, Object> fields = indexDocument.getFields();
                // Only registry-listed fields that are present in the document are copied,
                // lowercased where they are strings or string collections; absent ones stay unset
                // in the row.
                IcebergSchemaRegistry.ADDITIONAL_FIELDS.forEach(field -> {
                    if (fields.containsKey(field)) {
                        record.setField(field, IcebergUtils.normalizeToLowerCase(fields.get(field)));
                    }
                });
            } catch (JsonProcessingException e) {
                throw new UncheckedIOException(e); // wrap as unchecked IOException
            }
        }
        // Set for every record type. A journal record that is neither V1 nor V2 gets only id,
        // timestamp and indexed.
        record.setField(IcebergSchemaRegistry.COLUMN_INDEXED, journalRecord.indexed());

        final PartitionSpec partitionSpec = icebergChannel.table.spec();
        final PartitionKey partitionKey = new PartitionKey(partitionSpec, schema);
        // InternalRecordWrapper converts values such as the OffsetDateTime timestamp into the
        // internal form that partition transforms work on. partition() then fills the key from the
        // wrapped row.
        final InternalRecordWrapper recordWrapper = new InternalRecordWrapper(schema.asStruct());
        partitionKey.partition(recordWrapper.wrap(record));
        // The fanout writer keeps a separate open file per partition key and routes the row to it.
        icebergChannel.writer.write(record, partitionSpec, partitionKey);
    }

    /**
     * close() commits nothing, so records not yet flushed are never committed by it; it only
     * closes the open writers.
     */
    @Override
    public void close() throws Exception {
        LOG.debug("Closing Iceberg writer");
        Exception failure = null;
        for (final IcebergChannel channel : openChannels.values()) {
            try {
                channel.writer.close();
            } catch (Exception e) {
                // Every writer gets a close attempt. The first failure is rethrown after the map
                // is cleared, and any later ones are attached as suppressed.
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        openChannels.clear();
        if (failure != null) {
            throw failure;
        }
    }

    private IcebergChannel acquireChannel(TableIdentifier tableIdentifier) {
        // The namespace metadata carries the catalog's backend ID and is used only if the provider
        // has to create the namespace.
        final var namespaceMetadata = new NamespaceMetadata(catalog.backendId());
        LOG.debug("Acquiring Iceberg channel for table <{}> ({})", tableIdentifier, namespaceMetadata);
        final var table = tableProvider.get(catalog, tableIdentifier, namespaceMetadata);
        // Each channel gets a new fanout writer, so writers are never reused across flushes.
        return new IcebergChannel(table, IcebergWriterFactory.createFanoutWriter(table, icebergTargetFileSizeBytes));
    }

    record IcebergChannel(Table table, FanoutDataWriter<GenericRecord> writer) {
    }
}
