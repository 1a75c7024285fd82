/*
 * Defines the catalog operations the data warehouse needs for Iceberg: checking, loading,
 * creating, listing and dropping tables, ensuring table properties, and creating namespaces with
 * metadata, reading it back and updating it. Every stream table lives in one fixed two-level
 * namespace, so stream "abc" maps to the identifier data-warehouse.streams.abc. Catalogs are
 * AutoCloseable and so can be used in try-with-resources.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import java.util.List;
import java.util.Optional;

import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.SortOrder;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;

public interface IcebergCatalog extends AutoCloseable {
    Namespace STREAMS_NAMESPACE = Namespace.of("data-warehouse", "streams");

    /**
     * The stream ID becomes the table name unchanged, giving each stream its own table.
     */
    static TableIdentifier streamsTableIdentifier(String streamId) {
        return TableIdentifier.of(IcebergCatalog.STREAMS_NAMESPACE, streamId);
    }

    String name();

    String backendId();

    boolean tableExists(TableIdentifier tableIdentifier);

    Table loadTable(TableIdentifier tableIdentifier);

    void ensureTableProperties(Table table);

    List<TableIdentifier> listTables();

    void dropTable(TableIdentifier tableIdentifier);

    Table createTable(TableIdentifier tableIdentifier, Schema schema, PartitionSpec partitionSpec, SortOrder sortOrder);

    void createNamespace(Namespace namespace, NamespaceMetadata namespaceMetadata);

    boolean namespaceExists(Namespace namespace);

    Optional<NamespaceMetadata> loadMetadata(Namespace namespace);

    boolean setProperties(Namespace namespace, NamespaceMetadata namespaceMetadata);
}
