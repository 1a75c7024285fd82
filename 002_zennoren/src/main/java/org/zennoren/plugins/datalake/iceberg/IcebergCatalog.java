/*
 * Declares the catalog operations the data lake needs for Iceberg tables and namespaces: checking,
 * loading, listing, creating and dropping tables, and creating, loading or updating namespace
 * metadata. It also acts as an IcebergTableLoader, and because it is AutoCloseable its owner is
 * expected to close it. Stream tables share one fixed two-level namespace, and
 * streamsTableIdentifier builds their identifiers from a stream id.
 */
package org.zennoren.plugins.datalake.iceberg;

import java.util.List;
import java.util.Optional;

import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.SortOrder;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;

public interface IcebergCatalog extends AutoCloseable, IcebergTableLoader {

    /**
     * Namespaces are used to structure the space for tables.
     */
    org.apache.iceberg.catalog.Namespace STREAMS_NAMESPACE = org.apache.iceberg.catalog.Namespace.of("data-warehouse", "streams");

    /**
     * For example, stream id "abc" yields the identifier data-warehouse.streams.abc, with the id
     * used unchanged as the table name.
     */
    static TableIdentifier streamsTableIdentifier(String streamId) {
        return TableIdentifier.of(STREAMS_NAMESPACE, streamId);
    }

    String name();

    String backendId();

    boolean tableExists(TableIdentifier tableIdentifier);

    /**
     * Redeclared from IcebergTableLoader so one method serves both interfaces.
     */
    @Override
    Table loadTable(TableIdentifier tableIdentifier);

    void ensureTableProperties(Table table);

    List<TableIdentifier> listTables();

    void dropTable(TableIdentifier tableIdentifier);

    /**
     * Create a new table for the specified table identifier using the specified schema,
     * partition spec and sort order.
     */
    Table createTable(TableIdentifier tableIdentifier, Schema schema, PartitionSpec partitionSpec, SortOrder sortOrder);

    void createNamespace(org.apache.iceberg.catalog.Namespace namespace, NamespaceMetadata metadata);

    boolean namespaceExists(org.apache.iceberg.catalog.Namespace namespace);

    Optional<NamespaceMetadata> loadMetadata(Namespace namespace);

    boolean setProperties(org.apache.iceberg.catalog.Namespace namespace, NamespaceMetadata metadata);
}
