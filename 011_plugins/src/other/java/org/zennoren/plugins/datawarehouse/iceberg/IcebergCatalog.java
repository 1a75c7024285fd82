/*
 * Defines the catalog operations the writer and other callers use: table lookup, creation and
 * removal, namespace handling with typed metadata, and syncing table properties. It also fixes the
 * backend id the catalog belongs to. Closing the catalog releases its underlying resources.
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
    String name();

    String backendId();

    boolean tableExists(TableIdentifier name);

    Table loadTable(TableIdentifier name);

    /**
     * In DefaultIcebergCatalog this makes the table's properties equal to the catalog's own
     * properties.
     */
    void ensureTableProperties(Table table);

    List<TableIdentifier> listTables();

    void dropTable(TableIdentifier name);

    Table createTable(TableIdentifier ident, Schema schema, PartitionSpec partitionSpec, SortOrder sortOrder);

    void createNamespace(Namespace namespace, NamespaceMetadata metadata);

    boolean namespaceExists(Namespace namespace);

    /**
     * DefaultIcebergCatalog returns empty when the namespace does not exist.
     */
    Optional<NamespaceMetadata> loadMetadata(Namespace streams);

    boolean setProperties(Namespace streams, NamespaceMetadata metadata);
}
