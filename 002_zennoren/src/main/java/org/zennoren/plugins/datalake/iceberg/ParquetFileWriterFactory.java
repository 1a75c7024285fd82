/*
 * Gives Iceberg writers, such as a fanout writer, a fresh Parquet writer for each output file they
 * open. The table is held from creation on, and newDataWriter reads its schema, properties and
 * sort order at every call, so each file follows what the Table object reports at that moment.
 */
package org.zennoren.plugins.datalake.iceberg;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.StructLike;
import org.apache.iceberg.Table;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.parquet.GenericParquetWriter;
import org.apache.iceberg.deletes.EqualityDeleteWriter;
import org.apache.iceberg.deletes.PositionDeleteWriter;
import org.apache.iceberg.encryption.EncryptedOutputFile;
import org.apache.iceberg.io.DataWriter;
import org.apache.iceberg.io.FileWriterFactory;
import org.apache.iceberg.parquet.Parquet;

/**
 * Writes the records of a Data Lake table as Parquet data files with the table's current schema,
 * sort order and properties. The Data Lake only appends, so it makes no delete files.
 */
public final class ParquetFileWriterFactory implements FileWriterFactory<GenericRecord> {
    private final Table table;

    /**
     * Instances come only from create.
     */
    private ParquetFileWriterFactory(Table table) {
        this.table = table;
    }

    public static ParquetFileWriterFactory create(Table table) {
        return new ParquetFileWriterFactory(table);
    }

    @Override
    public DataWriter<GenericRecord> newDataWriter(EncryptedOutputFile file, PartitionSpec spec, StructLike partition) {
        try {
            // setAll hands the table properties to the Parquet writer, including any row group and
            // page sizes set on the table; overwrite() replaces an existing file at the same path
            // instead of failing.
            return Parquet.writeData(file)
                    .schema(table.schema())
                    .setAll(table.properties())
                    .createWriterFunc(GenericParquetWriter::buildWriter)
                    .withSpec(spec)
                    .withPartition(partition)
                    .withKeyMetadata(file.keyMetadata())
                    .withSortOrder(table.sortOrder())
                    .overwrite()
                    .build();
        } catch (IOException e) {
            // The interface method cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public EqualityDeleteWriter<GenericRecord> newEqualityDeleteWriter(EncryptedOutputFile file, PartitionSpec spec, StructLike partition) {
        // Any writer path that asks for deletes fails here at once rather than writing a file.
        throw new UnsupportedOperationException("Data Lake tables get no equality delete files");
    }

    @Override
    public PositionDeleteWriter<GenericRecord> newPositionDeleteWriter(EncryptedOutputFile file, PartitionSpec spec, StructLike partition) {
        throw new UnsupportedOperationException("Data Lake tables get no position delete files");
    }
}
