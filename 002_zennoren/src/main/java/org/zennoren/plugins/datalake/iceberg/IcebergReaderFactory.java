package org.zennoren.plugins.datalake.iceberg;

import java.util.Map;

import org.apache.iceberg.FileFormat;
import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.IdentityPartitionConverters;
import org.apache.iceberg.data.parquet.GenericParquetReaders;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.parquet.Parquet;
import org.apache.iceberg.util.PartitionUtil;
import org.graylog2.shared.utilities.StringUtils;

public final class IcebergReaderFactory {

    /**
     * Open a Parquet file for reading
     *
     * @param table The table to read from.
     * @return An open Parquet file handle, that should be closed
     */
    public static CloseableIterable<GenericRecord> openIcebergFile(Table table, Schema schema, FileScanTask fileScanTask) {
        final InputFile input = table.io().newInputFile(fileScanTask.file().path().toString());

        // Compute the partition values for the file scan task
        final Map<Integer, ?> partition = PartitionUtil.constantsMap(fileScanTask, IdentityPartitionConverters::convertConstant);

        // Parquet is the only readable format; any other format ends in
        // UnsupportedOperationException below.
        if (fileScanTask.file().format() == FileFormat.PARQUET) {
            // Only the columns of schema and only this task's byte range are read, so several
            // tasks can share one file. Partition constants fill their columns without reading
            // them from the file.
            Parquet.ReadBuilder builder = Parquet.read(input)
                    .project(schema)
                    .createReaderFunc(fileSchema -> GenericParquetReaders.buildReader(
                            schema, fileSchema, partition)) // NOSONAR
                    .split(fileScanTask.start(), fileScanTask.length())
                    .caseSensitive(false) // todo check if false is really good
                    .filter(fileScanTask.residual());

            // Always false, so each record is a new object that callers may keep after advancing
            // the iterator.
            final boolean reuseContainers = false;
            if (reuseContainers) {
                builder.reuseContainers();
            }
            return builder.build();
        }
        throw new UnsupportedOperationException(StringUtils.f("Cannot read %s file: %s", fileScanTask.file().format().name(),
                fileScanTask.file().path()));
    }

    private IcebergReaderFactory() {
    }
}
