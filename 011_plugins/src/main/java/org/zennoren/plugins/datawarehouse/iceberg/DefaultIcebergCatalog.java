/*
 * Implements the catalog interface by delegating to a MongoDB-backed Iceberg catalog, tied to one
 * non-blank backend id. Namespace metadata is converted between NamespaceMetadata and string maps
 * with Jackson, both when writing and when reading it. Table properties are brought in line with
 * the catalog's own properties by a single update. Dropping a table also tries to drop its
 * namespace, and a non-empty namespace is left in place.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.SortOrder;
import org.apache.iceberg.Table;
import org.apache.iceberg.UpdateProperties;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.NamespaceNotEmptyException;
import org.apache.iceberg.exceptions.NoSuchNamespaceException;
import org.graylog2.jackson.TypeReferences;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultIcebergCatalog implements IcebergCatalog {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultIcebergCatalog.class);

    private final MongoDBCatalog catalog;
    private final String backendId;
    private final ObjectMapper objectMapper;

    @Inject
    public DefaultIcebergCatalog(@Assisted MongoDBCatalog catalog, @Assisted String backendId, ObjectMapper objectMapper) {
        this.catalog = catalog;
        // Fails construction on a blank id, so backendId() never returns a blank value.
        this.backendId = StringUtils.requireNonBlank(backendId, "backendId can't be blank");
        this.objectMapper = objectMapper;
    }

    @Override
    public String name() {
        return catalog.name();
    }

    @Override
    public String backendId() {
        return backendId;
    }

    @Override
    public boolean tableExists(TableIdentifier name) {
        return catalog.tableExists(name);
    }

    @Override
    public Table loadTable(TableIdentifier name) {
        return catalog.loadTable(name);
    }

    /**
     * @param table to check against
     * @param properties to check for
     */
    @VisibleForTesting
    public void ensureTableProperties(Table table, Map<String, String> properties) {
        Map<String, String> existingProperties = table.properties();

        // Returning early avoids committing an empty property update when nothing differs.
        if (existingProperties.equals(properties)) {
            return;
        }
        UpdateProperties update = table.updateProperties();

        MapDifference<String, String> difference = Maps.difference(existingProperties, properties);
        // With existing {a=1, b=2} and desired {a=3, c=4}, a is set to 3, c is added as 4 and b is
        // removed, all in one commit at the end.
        difference.entriesDiffering().keySet().forEach(k -> update.set(k, properties.get(k)));
        difference.entriesOnlyOnRight().forEach(update::set);
        difference.entriesOnlyOnLeft().keySet().forEach(update::remove);
        update.commit();
    }

    @Override
    public void ensureTableProperties(Table table) {
        // The catalog's own properties form the desired set, so any extra table property not among
        // them is removed.
        ensureTableProperties(table, catalog.getProperties());
    }

    @Override
    public List<TableIdentifier> listTables() {
        // Only tables in the streams namespace are listed; tables in other namespaces are not
        // returned.
        return catalog.listTables(IcebergCatalogSchema.STREAMS_NAMESPACE);
    }

    @Override
    public void dropTable(TableIdentifier name) {
        // The namespace is dropped only when the table drop reports success.
        if (catalog.dropTable(name)) {
            // check if the namespace for the table is empty
            // if it is, drop the namespace
            try {
                catalog.dropNamespace(name.namespace());
            } catch (NamespaceNotEmptyException e) {
                // The warning is logged and the table drop still counts as done; the exception is
                // not rethrown.
                LOG.warn("Skipping deletion of namespace '{}' for table '{}'. Another table is sharing the same namespace", name.namespace(), name);
            }
        }
    }

    @Override
    public Table createTable(TableIdentifier name, Schema schema, PartitionSpec partitionSpec, SortOrder sortOrder) {
        return catalog.createTable(name, schema, partitionSpec, sortOrder);
    }

    @Override
    public void createNamespace(Namespace namespace, NamespaceMetadata metadata) {
        // Jackson flattens the metadata into a string-to-string map before it is stored as
        // namespace properties.
        catalog.createNamespace(namespace, objectMapper.convertValue(metadata, TypeReferences.MAP_STRING_STRING));
    }

    @Override
    public boolean namespaceExists(Namespace namespace) {
        return catalog.namespaceExists(namespace);
    }

    @Override
    public Optional<NamespaceMetadata> loadMetadata(Namespace namespace) {
        try {
            // A missing namespace shows up as an empty Optional instead of an exception.
            return Optional.of(objectMapper.convertValue(catalog.loadNamespaceMetadata(namespace), NamespaceMetadata.class));
        } catch (NoSuchNamespaceException e) {
            return Optional.empty();
        }
    }

    @Override
    public boolean setProperties(Namespace namespace, NamespaceMetadata namespaceMetadata) {
        return catalog.setProperties(namespace, objectMapper.convertValue(namespaceMetadata, TypeReferences.MAP_STRING_STRING));
    }

    @Override
    public void close() throws Exception {
        catalog.close();
    }
}
