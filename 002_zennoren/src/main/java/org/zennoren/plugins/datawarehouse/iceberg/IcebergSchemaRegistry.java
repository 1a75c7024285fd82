/*
 * Holds the numbered history of the warehouse table's schema and turns it into Iceberg Schema,
 * partition spec and sort order objects. IcebergSchemaVersionsBuilder validates the versions once,
 * when the class loads. Each version after 0 lists the column updates that lead to it from the
 * version before. A table is created from the initial schema and then brought up to date by
 * replaying getSchemaVersionsSince through SchemaUpdate.applyUpdate on an Iceberg UpdateSchema.
 * Partitioning is hourly and sorting is descending, both on the timestamp column.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import java.util.List;
import java.util.Objects;
import java.util.SortedMap;

import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.SortOrder;
import org.apache.iceberg.UpdateSchema;
import org.apache.iceberg.types.Types;
import org.apache.iceberg.types.Types.NestedField;

import static org.graylog2.shared.utilities.StringUtils.f;

public final class IcebergSchemaRegistry {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_RAW = "raw";
    public static final String COLUMN_RAW_ORIGINAL_SOURCE = "raw_original_source";
    public static final String COLUMN_INDEXED = "indexed";

    /**
     * Keyed by schema ID. Building throws if IDs are not consecutive from 0, if a field ID comes
     * back with another name or type, or if a version lacks the add or delete updates its column
     * diff needs. A bad edit here therefore fails at class initialization. Field IDs stay stable
     * across versions: version 2 keeps ID 5 for indexed and only makes it optional.
     */
    private static final SortedMap<Integer, SchemaVersion> REGISTRY = IcebergSchemaVersionsBuilder.create()
            .add(SchemaVersion.of(0, List.of(
                    NestedField.optional(1, COLUMN_ID, Types.StringType.get()),
                    NestedField.required(2, COLUMN_TIMESTAMP, Types.TimestampType.withZone()),
                    NestedField.required(3, COLUMN_RAW, Types.BinaryType.get())
            )))
            .add(SchemaVersion.of(1, List.of(
                    NestedField.optional(1, COLUMN_ID, Types.StringType.get()),
                    NestedField.required(2, COLUMN_TIMESTAMP, Types.TimestampType.withZone()),
                    NestedField.required(3, COLUMN_RAW, Types.BinaryType.get()),
                    NestedField.optional(4, COLUMN_RAW_ORIGINAL_SOURCE, Types.BinaryType.get()),
                    NestedField.required(5, COLUMN_INDEXED, Types.BooleanType.get())
            ), List.of(
                    SchemaUpdate.addColumn(COLUMN_RAW_ORIGINAL_SOURCE),
                    SchemaUpdate.addColumn(COLUMN_INDEXED)
            )))
            .add(SchemaVersion.of(2, List.of(
                    NestedField.optional(1, COLUMN_ID, Types.StringType.get()),
                    NestedField.required(2, COLUMN_TIMESTAMP, Types.TimestampType.withZone()),
                    NestedField.required(3, COLUMN_RAW, Types.BinaryType.get()),
                    NestedField.optional(4, COLUMN_RAW_ORIGINAL_SOURCE, Types.BinaryType.get()),
                    NestedField.optional(5, COLUMN_INDEXED, Types.BooleanType.get())
            ), List.of(
                    SchemaUpdate.makeColumnOptional(COLUMN_INDEXED)
            )))
            .build();

    private IcebergSchemaRegistry() {
    }

    public static Schema getInitialSchema() {
        // The builder guarantees the first key is 0 and the map is non-empty, so firstKey cannot
        // throw. The Iceberg Schema takes the version's ID as its schema ID.
        final var initialVersion = Objects.requireNonNull(REGISTRY.get(REGISTRY.firstKey()), "initial schema version can't be null");
        return new Schema(initialVersion.schemaId(), initialVersion.columns());
    }

    public static Schema getLatestSchema() {
        final var latestVersion = Objects.requireNonNull(REGISTRY.get(REGISTRY.lastKey()), "latest schema version can't be null");
        return new Schema(latestVersion.schemaId(), latestVersion.columns());
    }

    /**
     * Get all schema versions that are newer than the provided schemaId
     */
    public static List<SchemaVersion> getSchemaVersionsSince(int schemaId) {
        // The comparison is strictly greater. A table at ID 0 gets versions 1 and 2 in ascending
        // order, because the sorted map's values iterate by key. A table at ID 2 or higher gets an
        // empty list.
        return REGISTRY.values()
                .stream()
                .filter(v -> v.schemaId() > schemaId)
                .toList();
    }

    public static PartitionSpec getPartitionSpecForLatestSchema() {
        return getPartitionSpec(getLatestSchema());
    }

    public static PartitionSpec getPartitionSpec(Schema schema) {
        // hour() partitions rows by the hour of the timestamp column. That column must exist in
        // the given schema; it does in every registered version, where it is required.
        return PartitionSpec.builderFor(schema)
                .hour(COLUMN_TIMESTAMP)
                .build();
    }

    public static SortOrder getSortOrderForLatestSchema() {
        return getSortOrder(getLatestSchema());
    }

    public static SortOrder getSortOrder(Schema schema) {
        return SortOrder.builderFor(schema)
                .desc(COLUMN_TIMESTAMP)
                .build();
    }

    /**
     * One schema version: its ID, the full column list as it should look after the updates, and
     * the updates that lead to it from the previous ID. Version 0 uses the two-argument factory,
     * which gives it no updates.
     */
    public record SchemaVersion(int schemaId, List<NestedField> columns, List<SchemaUpdate> updates) {
        public static SchemaVersion of(int schemaId, List<NestedField> columns, List<SchemaUpdate> updates) {
            return new SchemaVersion(schemaId, columns, updates);
        }

        public static SchemaVersion of(int schemaId, List<NestedField> columns) {
            return new SchemaVersion(schemaId, columns, List.of());
        }
    }

    public record SchemaUpdate(Operation op, String columnName) {
        public enum Operation {
            ADD_COLUMN,
            DELETE_COLUMN,
            MAKE_COLUMN_OPTIONAL
        }

        public static SchemaUpdate addColumn(String columnName) {
            return new SchemaUpdate(Operation.ADD_COLUMN, columnName);
        }

        public static SchemaUpdate makeColumnOptional(String columnName) {
            return new SchemaUpdate(Operation.MAKE_COLUMN_OPTIONAL, columnName);
        }

        public static SchemaUpdate deleteColumn(String columnName) {
            return new SchemaUpdate(Operation.DELETE_COLUMN, columnName);
        }

        /**
         * Translates one update into a call on a pending Iceberg schema change; the caller commits
         * it. For an add, schemaVersion supplies the column's type and required flag, because the
         * update only carries the name.
         */
        public void applyUpdate(UpdateSchema updateSchema, SchemaVersion schemaVersion) {
            switch (op()) {
                case ADD_COLUMN -> {
                    // The column is looked up by name in the target version, so an add for a name
                    // absent from that version's columns throws.
                    final var column = schemaVersion.columns()
                            .stream()
                            .filter(c -> c.name().equals(columnName()))
                            .findFirst()
                            .orElseThrow(() -> new IllegalStateException(f("Missing column for name: %s", columnName())));

                    if (column.isRequired()) {
                        // required columns may only be added by schemas before ID 2
                        if (schemaVersion.schemaId() < 2) {
                            // Iceberg rejects adding a required column unless
                            // allowIncompatibleChanges is called first, since existing rows have
                            // no value for it. Only versions 0 and 1 may do this. The required
                            // indexed column added in version 1 passes, while a required add in
                            // version 2 or later throws.
                            updateSchema.allowIncompatibleChanges()
                                    .addRequiredColumn(column.name(), column.type());
                            break;
                        } else {
                            throw new IllegalArgumentException(f("Column %s cannot be added as a required column. Required columns are not allowed.", column.name()));
                        }
                    }

                    if (column.isOptional()) {
                        updateSchema.addColumn(column.name(), column.type());
                        break;
                    }

                    throw new IllegalStateException(f("Column %s is neither required nor optional", column.name()));
                }
                // Delete and make-optional work by name alone and never consult the version's
                // columns.
                case DELETE_COLUMN -> updateSchema.deleteColumn(columnName());
                case MAKE_COLUMN_OPTIONAL -> updateSchema.makeColumnOptional(columnName());
                default -> throw new IllegalStateException("Unsupported operation: " + op());
            }
        }
    }
}
