/*
 * Builds fanout writers that store table rows as Parquet data files. The partition and task IDs
 * are fixed at 1, so a fresh ULID operation ID from a shared generator keeps file names from
 * different writers apart.
 */
package org.zennoren.plugins.datalake.iceberg;

import de.huxhorn.sulky.ulid.ULID;

import org.apache.iceberg.FileFormat;
import org.apache.iceberg.Table;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.io.FanoutDataWriter;
import org.apache.iceberg.io.OutputFileFactory;

public final class IcebergWriterFactory {

    private static final ULID ULID = new ULID();

    public static FanoutDataWriter<GenericRecord> createFanoutWriter(
            Table table, long targetFileSizeInBytes) {
        return new FanoutDataWriter<>(
                ParquetFileWriterFactory.create(table),
                OutputFileFactory.builderFor(table, 1, 1L)
                        .format(FileFormat.PARQUET)
                        .operationId(ULID.nextULID())
                        .build(),
                table.io(),
                targetFileSizeInBytes);
    }

    private IcebergWriterFactory() {
    }
}
