/*
 * Implements Iceberg's catalog and namespace operations over two MongoDB collections. One holds a
 * document per table with its current and previous metadata file locations; the other holds a
 * document per namespace with its properties. Both are filtered by catalog name, so several
 * catalogs can share the collections. Iceberg's base catalog reaches tables through newTableOps,
 * whose inner operations class reads the stored location on refresh and replaces it on commit,
 * while metadata files go through the shared FileIO. A namespace must exist before tables are
 * created in it or renamed into it, and it must have no tables before it is dropped.
 */
package org.zennoren.plugins.datalake.iceberg;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.UpdateResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.iceberg.BaseMetastoreCatalog;
import org.apache.iceberg.BaseMetastoreTableOperations;
import org.apache.iceberg.CatalogUtil;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.SortOrder;
import org.apache.iceberg.Table;
import org.apache.iceberg.TableMetadata;
import org.apache.iceberg.TableOperations;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.SupportsNamespaces;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.AlreadyExistsException;
import org.apache.iceberg.exceptions.CommitFailedException;
import org.apache.iceberg.exceptions.NamespaceNotEmptyException;
import org.apache.iceberg.exceptions.NoSuchNamespaceException;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.io.FileIO;
import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iceberg catalog that keeps the location of each table's current metadata file and the namespace
 * properties in MongoDB; the table data and metadata files live in the backend's FileIO under the
 * warehouse location. A commit replaces the stored metadata location only while it is still the
 * one the commit started from, so concurrent writers cannot lose each other's commits.
 */
public class MongoDBCatalog extends BaseMetastoreCatalog implements SupportsNamespaces {
    private static final Logger LOG = LoggerFactory.getLogger(MongoDBCatalog.class);
    /**
     * Namespace levels are joined with this separator into the stored name; levels ["a","b"] are
     * stored as "a.b" and split back into the same two levels by listNamespaces.
     */
    private static final String NAMESPACE_SEPARATOR = ".";

    private final String name;
    private final String warehouseLocation;
    private final FileIO io;
    private final MongoCollection<MongoDBCatalogTableDTO> tables;
    private final MongoCollection<MongoDBCatalogTableNamespacePropertiesDTO> namespaces;
    /**
     * Copied once at construction, so later changes to the caller's map do not reach new tables;
     * Map.copyOf also rejects null keys and values.
     */
    private final Map<String, String> tableProperties;

    public MongoDBCatalog(String name,
                          String warehouseLocation,
                          FileIO io,
                          MongoCollection<MongoDBCatalogTableDTO> tables,
                          MongoCollection<MongoDBCatalogTableNamespacePropertiesDTO> namespaces,
                          Map<String, String> tableProperties) {
        this.name = name;
        // Trailing slashes are removed so derived table locations get exactly one slash; for
        // example, "/data/wh//" becomes "/data/wh".
        this.warehouseLocation = warehouseLocation.replaceFirst("/+$", "");
        this.io = io;
        this.tables = tables;
        this.namespaces = namespaces;
        this.tableProperties = Map.copyOf(tableProperties);
    }

    @Override
    public String name() {
        return name;
    }

    /**
     * The properties every table of this catalog must have.
     */
    @Override
    public Map<String, String> properties() {
        // The same immutable map is returned on every call, so callers cannot alter it.
        return tableProperties;
    }

    /**
     * Unlike buildTable used alone, this always applies the catalog's required properties along
     * with the given partitioning and sort order; create then commits with no base, which takes
     * the insert branch of doCommit.
     */
    public Table createTable(TableIdentifier identifier, Schema schema, PartitionSpec partitionSpec, SortOrder sortOrder) {
        return buildTable(identifier, schema)
                .withPartitionSpec(partitionSpec)
                .withSortOrder(sortOrder)
                .withProperties(tableProperties)
                .create();
    }

    @Override
    protected TableOperations newTableOps(TableIdentifier tableIdentifier) {
        // A fresh operations object is made on every call and holds no metadata until current()
        // triggers a refresh from MongoDB.
        return new MongoDBTableOperations(tableIdentifier);
    }

    @Override
    protected String defaultWarehouseLocation(TableIdentifier tableIdentifier) {
        // For example, warehouse "/data/wh", namespace levels ["logs","prod"] and table "events"
        // give "/data/wh/logs/prod/events".
        return warehouseLocation + "/" + String.join("/", tableIdentifier.namespace().levels()) + "/" + tableIdentifier.name();
    }

    @Override
    public List<TableIdentifier> listTables(Namespace namespace) {
        final List<TableIdentifier> result = new ArrayList<>();
        // Only this catalog's tables in exactly this namespace match; tables of child namespaces
        // are left out, and an unknown namespace gives an empty list instead of an error.
        tables.find(Filters.and(Filters.eq(MongoDBCatalogTableDTO.FIELD_CATALOG, name),
                        Filters.eq(MongoDBCatalogTableDTO.FIELD_NAMESPACE, namespaceName(namespace))))
                .forEach(table -> result.add(TableIdentifier.of(namespace, table.name())));
        return result;
    }

    @Override
    public boolean dropTable(TableIdentifier identifier, boolean purge) {
        final TableOperations ops = newTableOps(identifier);
        // The metadata is loaded before the document is deleted, because afterwards a refresh
        // could no longer find the files to purge; for a table that does not exist, current() is
        // null, so nothing is purged.
        final TableMetadata lastMetadata = purge && ops.current() != null ? ops.current() : null;
        final boolean dropped = tables.deleteOne(tableFilter(identifier)).getDeletedCount() > 0;
        if (dropped && lastMetadata != null) {
            // Files are removed only when this call actually deleted the document, so two
            // concurrent drops purge the data once.
            CatalogUtil.dropTableData(ops.io(), lastMetadata);
        }
        if (dropped) {
            LOG.info("Dropped table <{}> (purge: {})", identifier, purge);
        }
        return dropped;
    }

    @Override
    public void renameTable(TableIdentifier from, TableIdentifier to) {
        // Checks run in order: target namespace, then a free target name, then the source must
        // exist. The metadata location is not changed, so the files stay under the old path.
        if (!namespaceExists(to.namespace())) {
            throw new NoSuchNamespaceException("Namespace does not exist: %s", to.namespace());
        }
        if (tableExists(to)) {
            throw new AlreadyExistsException("Table already exists: %s", to);
        }
        final UpdateResult result = tables.updateOne(tableFilter(from), Updates.combine(
                Updates.set(MongoDBCatalogTableDTO.FIELD_NAMESPACE, namespaceName(to.namespace())),
                Updates.set(MongoDBCatalogTableDTO.FIELD_NAME, to.name())));
        // A matched count of 0 means this catalog has no document for the source table.
        if (result.getMatchedCount() == 0) {
            throw new NoSuchTableException("Table does not exist: %s", from);
        }
    }

    @Override
    public void createNamespace(Namespace namespace, Map<String, String> metadata) {
        if (namespaceExists(namespace)) {
            throw new AlreadyExistsException("Namespace already exists: %s", namespace);
        }
        // The properties are copied into a new map, so later changes to the caller's map are not
        // stored.
        namespaces.insertOne(MongoDBCatalogTableNamespacePropertiesDTO.builder()
                .catalog(name)
                .namespace(namespaceName(namespace))
                .properties(new HashMap<>(metadata))
                .build());
    }

    @Override
    public boolean namespaceExists(Namespace namespace) {
        return namespaces.find(namespaceFilter(namespace)).first() != null;
    }

    @Override
    public List<Namespace> listNamespaces(Namespace namespace) {
        // The empty namespace lists top-level namespaces without needing a document of its own;
        // any other parent must exist.
        if (!namespace.isEmpty() && !namespaceExists(namespace)) {
            throw new NoSuchNamespaceException("Namespace does not exist: %s", namespace);
        }
        final List<Namespace> result = new ArrayList<>();
        // Only direct children are returned: with parent ["a"] the depth is 2, so "a.b" is kept,
        // "a" and "a.b.c" fail the depth test, and "x.b" fails the prefix check.
        final int depth = namespace.length() + 1;
        namespaces.find(Filters.eq(MongoDBCatalogTableNamespacePropertiesDTO.FIELD_CATALOG, name)).forEach(dto -> {
            // The separator is escaped because split takes a regular expression, in which an
            // unescaped dot matches any character.
            final Namespace candidate = Namespace.of(dto.namespace().split("\\" + NAMESPACE_SEPARATOR));
            if (candidate.length() == depth && isChildOf(candidate, namespace)) {
                result.add(candidate);
            }
        });
        return result;
    }

    @Override
    public Map<String, String> loadNamespaceMetadata(Namespace namespace) {
        final MongoDBCatalogTableNamespacePropertiesDTO dto = namespaces.find(namespaceFilter(namespace)).first();
        if (dto == null) {
            throw new NoSuchNamespaceException("Namespace does not exist: %s", namespace);
        }
        // The stored map is returned as it is; setProperties and removeProperties copy it before
        // changing anything.
        return dto.properties();
    }

    @Override
    public boolean dropNamespace(Namespace namespace) {
        // Only tables block the drop, and child namespaces are not checked; a missing namespace
        // returns false instead of throwing.
        if (!listTables(namespace).isEmpty()) {
            throw new NamespaceNotEmptyException("Namespace %s is not empty", namespace);
        }
        return namespaces.deleteOne(namespaceFilter(namespace)).getDeletedCount() > 0;
    }

    @Override
    public boolean setProperties(Namespace namespace, Map<String, String> properties) {
        // The map is read, merged and written back whole; an unknown namespace throws during the
        // load before any write, and a key present in both maps takes the new value.
        final Map<String, String> updated = new HashMap<>(loadNamespaceMetadata(namespace));
        updated.putAll(properties);
        return replaceProperties(namespace, updated);
    }

    @Override
    public boolean removeProperties(Namespace namespace, Set<String> properties) {
        final Map<String, String> updated = new HashMap<>(loadNamespaceMetadata(namespace));
        // Removing through the keySet view deletes those entries from the copy; names that are not
        // present are ignored.
        updated.keySet().removeAll(properties);
        return replaceProperties(namespace, updated);
    }

    @Override
    public void close() throws IOException {
        // Only the FileIO is closed here.
        io.close();
    }

    private boolean replaceProperties(Namespace namespace, Map<String, String> properties) {
        // The result comes from the matched count, not the modified count, so writing identical
        // properties still returns true.
        return namespaces.updateOne(namespaceFilter(namespace),
                Updates.set(MongoDBCatalogTableNamespacePropertiesDTO.FIELD_PROPERTIES, properties)).getMatchedCount() > 0;
    }

    private static boolean isChildOf(Namespace candidate, Namespace parent) {
        // Compares the first parent.length() levels; the caller has already checked that the
        // candidate is one level deeper, so an empty parent matches every candidate.
        for (int i = 0; i < parent.length(); i++) {
            if (!candidate.level(i).equals(parent.level(i))) {
                return false;
            }
        }
        return true;
    }

    private static String namespaceName(Namespace namespace) {
        return String.join(NAMESPACE_SEPARATOR, namespace.levels());
    }

    private Bson namespaceFilter(Namespace namespace) {
        return Filters.and(Filters.eq(MongoDBCatalogTableNamespacePropertiesDTO.FIELD_CATALOG, name),
                Filters.eq(MongoDBCatalogTableNamespacePropertiesDTO.FIELD_NAMESPACE, namespaceName(namespace)));
    }

    private Bson tableFilter(TableIdentifier identifier) {
        return Filters.and(Filters.eq(MongoDBCatalogTableDTO.FIELD_CATALOG, name),
                Filters.eq(MongoDBCatalogTableDTO.FIELD_NAMESPACE, namespaceName(identifier.namespace())),
                Filters.eq(MongoDBCatalogTableDTO.FIELD_NAME, identifier.name()));
    }

    private class MongoDBTableOperations extends BaseMetastoreTableOperations {
        private final TableIdentifier identifier;

        private MongoDBTableOperations(TableIdentifier identifier) {
            this.identifier = identifier;
        }

        @Override
        protected String tableName() {
            // The display name the Iceberg base class uses in its messages, built from the catalog
            // name and the identifier.
            return fullTableName(name, identifier);
        }

        @Override
        public FileIO io() {
            return io;
        }

        @Override
        protected void doRefresh() {
            // Reads the current metadata location from MongoDB; refreshFromMetadataLocation then
            // loads that file through FileIO.
            final MongoDBCatalogTableDTO table = tables.find(tableFilter(identifier)).first();
            if (table == null) {
                // A table that was loaded before but whose document is now gone is reported as
                // missing, while a table never loaded is refreshed to no metadata, which is how
                // existence checks and creation see an absent table.
                if (currentMetadataLocation() != null) {
                    throw new NoSuchTableException("Table does not exist: %s", identifier);
                }
                refreshFromMetadataLocation(null);
                return;
            }
            refreshFromMetadataLocation(table.metadataLocation());
        }

        @Override
        protected void doCommit(TableMetadata base, TableMetadata metadata) {
            // The metadata file is written, when needed, before any catalog document changes, so a
            // stored location always points to a file that was already written.
            final String newMetadataLocation = writeNewMetadataIfRequired(base == null, metadata);
            if (base == null) {
                // Creation checks the namespace first and then the name; an existing document
                // turns into AlreadyExistsException for the caller.
                if (!namespaceExists(identifier.namespace())) {
                    throw new NoSuchNamespaceException("Namespace does not exist: %s", identifier.namespace());
                }
                if (tables.find(tableFilter(identifier)).first() != null) {
                    throw new AlreadyExistsException("Table already exists: %s", identifier);
                }
                tables.insertOne(MongoDBCatalogTableDTO.builder()
                        .catalog(name)
                        .namespace(namespaceName(identifier.namespace()))
                        .name(identifier.name())
                        .metadataLocation(newMetadataLocation)
                        .previousMetadataLocation("")
                        .build());
            } else {
                final String baseMetadataLocation = base.metadataFileLocation();
                // This is a compare-and-set: the update matches only while the stored location
                // still equals this commit's base, and it records that base as the previous
                // location. For example, two writers start from m1; the first moves the document
                // to m2, and the second's filter on m1 then matches nothing.
                final UpdateResult result = tables.updateOne(
                        Filters.and(tableFilter(identifier),
                                Filters.eq(MongoDBCatalogTableDTO.FIELD_METADATA_LOCATION, baseMetadataLocation)),
                        Updates.combine(
                                Updates.set(MongoDBCatalogTableDTO.FIELD_METADATA_LOCATION, newMetadataLocation),
                                Updates.set(MongoDBCatalogTableDTO.FIELD_PREVIOUS_METADATA_LOCATION, baseMetadataLocation)));
                if (result.getMatchedCount() == 0) {
                    // CommitFailedException is the Iceberg signal that the table changed
                    // underneath, so callers can refresh and retry against the newer metadata.
                    throw new CommitFailedException("Cannot commit %s: metadata location %s has changed", identifier, baseMetadataLocation);
                }
            }
            LOG.debug("Committed table <{}> with metadata <{}>", identifier, newMetadataLocation);
        }
    }
}
