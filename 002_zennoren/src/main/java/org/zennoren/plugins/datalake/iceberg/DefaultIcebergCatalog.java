/*
 * Implements IcebergCatalog by delegating to a MongoDBCatalog bound to one non-blank backend id.
 * Table calls pass straight through. Namespace metadata is converted between NamespaceMetadata and
 * a String-to-String map with Jackson's ObjectMapper on the way in and out. Table properties are
 * reconciled against the catalog's own property map. Dropping a table also tries to drop its
 * namespace.
 */
package org.zennoren.plugins.datalake.iceberg;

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
        // A blank or null backend id fails construction instead of surfacing later.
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

    @VisibleForTesting
    public void ensureTableProperties(Table table, Map<String, String> properties) {
        final Map<String, String> existingProperties = table.properties();
        // When the maps already match, no update is opened and nothing is committed.
        if (existingProperties.equals(properties)) {
            return;
        }
        final UpdateProperties update = table.updateProperties();
        final MapDifference<String, String> difference = Maps.difference(existingProperties, properties);
        // set values we expect for differing keys
        difference.entriesDiffering().keySet().forEach(k -> update.set(k, properties.get(k)));
        // set values we expect for keys which are missing in the table properties
        difference.entriesOnlyOnRight().forEach(update::set);
        // remove table properties which are not expected
        difference.entriesOnlyOnLeft().keySet().forEach(update::remove);
        // All sets and removals go into a single commit, so they take effect together.
        update.commit();
    }

    @Override
    public void ensureTableProperties(Table table) {
        // The expected map is the catalog's own property map.
        ensureTableProperties(table, catalog.properties());
    }

    @Override
    public List<TableIdentifier> listTables() {
        // Lists only tables under STREAMS_NAMESPACE; tables in other namespaces are not returned.
        return catalog.listTables(STREAMS_NAMESPACE);
    }

    @Override
    public void dropTable(TableIdentifier name) {
        // The namespace is removed only when the table drop reports success. A namespace still
        // holding other tables is logged and kept, while any other exception propagates.
        if (catalog.dropTable(name)) {
            try {
                catalog.dropNamespace(name.namespace());
            } catch (NamespaceNotEmptyException e) {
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
        // NamespaceMetadata is flattened into a String-to-String map by Jackson before storage.
        catalog.createNamespace(namespace, objectMapper.convertValue(metadata, TypeReferences.MAP_STRING_STRING));
    }

    @Override
    public boolean namespaceExists(Namespace namespace) {
        return catalog.namespaceExists(namespace);
    }

    @Override
    public Optional<NamespaceMetadata> loadMetadata(Namespace namespace) {
        try {
            // A missing namespace becomes Optional.empty(), while any other failure, including a
            // conversion error, propagates.
            return Optional.of(objectMapper.convertValue(catalog.loadNamespaceMetadata(namespace), NamespaceMetadata.class));
        } catch (NoSuchNamespaceException e) {
            return Optional.empty();
        }
    }

    @Override
    public boolean setProperties(Namespace namespace, NamespaceMetadata namespaceMetadata) {
        // Returns the catalog's boolean result unchanged.
        return catalog.setProperties(namespace, objectMapper.convertValue(namespaceMetadata, TypeReferences.MAP_STRING_STRING));
    }

    @Override
    public void close() throws Exception {
        // Closing this wrapper also closes the wrapped MongoDBCatalog.
        catalog.close();
    }
}
