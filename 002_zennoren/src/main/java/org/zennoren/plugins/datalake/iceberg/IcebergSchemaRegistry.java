/*
 * Defines the versioned Iceberg schema for stream tables as a registry, keyed by schema id, of
 * full column lists plus the updates that lead from the previous version to each one. New tables
 * can take the latest schema with an hourly partition on timestamp and a descending timestamp
 * sort. An existing table at some version can be upgraded by taking getSchemaVersionsSince and
 * applying each version's updates to an UpdateSchema in ascending order. A column keeps the same
 * field id in every version that repeats it.
 */
package org.zennoren.plugins.datalake.iceberg;

import java.util.List;
import java.util.Objects;
import java.util.SortedMap;

import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.SortOrder;
import org.apache.iceberg.UpdateSchema;
import org.apache.iceberg.types.Types.BinaryType;
import org.apache.iceberg.types.Types.BooleanType;
import org.apache.iceberg.types.Types.ListType;
import org.apache.iceberg.types.Types.NestedField;
import org.apache.iceberg.types.Types.StringType;
import org.apache.iceberg.types.Types.TimestampType;
import org.graylog2.shared.utilities.StringUtils;

public final class IcebergSchemaRegistry {

    /**
     * Column names shared by the schema versions, the partition and sort specs, and the by-name
     * lookups in applyUpdate.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_RAW = "raw";
    public static final String COLUMN_RAW_ORIGINAL_SOURCE = "raw_original_source";
    public static final String COLUMN_INDEXED = "indexed";
    public static final String COLUMN_SOURCE = "source";
    public static final String COLUMN_GL2_SOURCE_INPUT = "gl2_source_input";
    public static final String COLUMN_STREAMS = "streams";

    public static final String COLUMN_USER_NAME = "user_name";
    public static final String COLUMN_SOURCE_USER_NAME = "source_user_name";
    public static final String COLUMN_TARGET_USER_NAME = "target_user_name";
    public static final String COLUMN_EVENT_SOURCE = "event_source";
    public static final String COLUMN_EVENT_SOURCE_PRODUCT = "event_source_product";
    public static final String COLUMN_SOURCE_IP = "source_ip";
    public static final String COLUMN_DESTINATION_IP = "destination_ip";
    public static final String COLUMN_ASSOCIATED_IP = "associated_ip";
    public static final String COLUMN_ASSOCIATED_HOST = "associated_host";
    public static final String COLUMN_ASSOCIATED_MAC = "associated_mac";
    public static final String COLUMN_ASSOCIATED_ASSETS = "associated_assets";

    /**
     * Every column added in version 3 except streams.
     */
    public static final List<String> ADDITIONAL_FIELDS = List.of(
            COLUMN_SOURCE, COLUMN_GL2_SOURCE_INPUT,
            COLUMN_USER_NAME, COLUMN_SOURCE_USER_NAME, COLUMN_TARGET_USER_NAME,
            COLUMN_EVENT_SOURCE, COLUMN_EVENT_SOURCE_PRODUCT,
            COLUMN_SOURCE_IP, COLUMN_DESTINATION_IP,
            COLUMN_ASSOCIATED_IP, COLUMN_ASSOCIATED_HOST, COLUMN_ASSOCIATED_MAC, COLUMN_ASSOCIATED_ASSETS
    );

    /**
     * Each version repeats the full column list, so one version alone describes the table, and its
     * updates refer to columns only by name. Version 0 has no updates because it is the starting
     * schema. A new column needs a field id not used by any earlier field, including list element
     * ids such as 9 and 21. Note that applyUpdate passes only name and type to UpdateSchema, never
     * the field id.
     */
    private static final SortedMap<Integer, SchemaVersion> REGISTRY = IcebergSchemaVersionsBuilder.create()
            .add(SchemaVersion.of(0, List.of(
                    NestedField.optional(1, COLUMN_ID, StringType.get()),
                    NestedField.required(2, COLUMN_TIMESTAMP, TimestampType.withZone()),
                    NestedField.required(3, COLUMN_RAW, BinaryType.get())
            )))
            .add(SchemaVersion.of(1, List.of(
                    NestedField.optional(1, COLUMN_ID, StringType.get()),
                    NestedField.required(2, COLUMN_TIMESTAMP, TimestampType.withZone()),
                    NestedField.required(3, COLUMN_RAW, BinaryType.get()),
                    NestedField.optional(4, COLUMN_RAW_ORIGINAL_SOURCE, BinaryType.get()),
                    NestedField.required(5, COLUMN_INDEXED, BooleanType.get())
            ), List.of(
                    SchemaUpdate.addColumn(COLUMN_RAW_ORIGINAL_SOURCE),
                    SchemaUpdate.addColumn(COLUMN_INDEXED)
            )))
            .add(SchemaVersion.of(2, List.of(
                    NestedField.optional(1, COLUMN_ID, StringType.get()),
                    NestedField.required(2, COLUMN_TIMESTAMP, TimestampType.withZone()),
                    NestedField.required(3, COLUMN_RAW, BinaryType.get()),
                    NestedField.optional(4, COLUMN_RAW_ORIGINAL_SOURCE, BinaryType.get()),
                    NestedField.optional(5, COLUMN_INDEXED, BooleanType.get())
            ), List.of(
                    SchemaUpdate.makeColumnOptional(COLUMN_INDEXED)
            )))
            .add(SchemaVersion.of(3, List.of(
                            NestedField.optional(1, COLUMN_ID, StringType.get()),
                            NestedField.required(2, COLUMN_TIMESTAMP, TimestampType.withZone()),
                            NestedField.required(3, COLUMN_RAW, BinaryType.get()),
                            NestedField.optional(4, COLUMN_RAW_ORIGINAL_SOURCE, BinaryType.get()),
                            NestedField.optional(5, COLUMN_INDEXED, BooleanType.get()),

                            // additional fields
                            NestedField.optional(6, COLUMN_SOURCE, StringType.get()),
                            NestedField.optional(7, COLUMN_GL2_SOURCE_INPUT, StringType.get()),
                            NestedField.optional(8, COLUMN_STREAMS, ListType.ofOptional(9, StringType.get())),

                            NestedField.optional(10, COLUMN_USER_NAME, StringType.get()),
                            NestedField.optional(11, COLUMN_SOURCE_USER_NAME, StringType.get()),
                            NestedField.optional(12, COLUMN_TARGET_USER_NAME, StringType.get()),

                            NestedField.optional(13, COLUMN_EVENT_SOURCE, StringType.get()),
                            NestedField.optional(14, COLUMN_EVENT_SOURCE_PRODUCT, StringType.get()),

                            NestedField.optional(15, COLUMN_SOURCE_IP, StringType.get()),
                            NestedField.optional(16, COLUMN_DESTINATION_IP, StringType.get()),

                            NestedField.optional(17, COLUMN_ASSOCIATED_IP, StringType.get()),
                            NestedField.optional(18, COLUMN_ASSOCIATED_HOST, StringType.get()),
                            NestedField.optional(19, COLUMN_ASSOCIATED_MAC, StringType.get()),
                            NestedField.optional(20, COLUMN_ASSOCIATED_ASSETS,
                                    ListType.ofOptional(21, StringType.get()))
                    ),
                    List.of(
                            SchemaUpdate.addColumn(COLUMN_SOURCE),
                            SchemaUpdate.addColumn(COLUMN_GL2_SOURCE_INPUT),
                            SchemaUpdate.addColumn(COLUMN_STREAMS),
                            SchemaUpdate.addColumn(COLUMN_USER_NAME),
                            SchemaUpdate.addColumn(COLUMN_SOURCE_USER_NAME),
                            SchemaUpdate.addColumn(COLUMN_TARGET_USER_NAME),
                            SchemaUpdate.addColumn(COLUMN_EVENT_SOURCE),
                            SchemaUpdate.addColumn(COLUMN_EVENT_SOURCE_PRODUCT),
                            SchemaUpdate.addColumn(COLUMN_SOURCE_IP),
                            SchemaUpdate.addColumn(COLUMN_DESTINATION_IP),
                            SchemaUpdate.addColumn(COLUMN_ASSOCIATED_IP),
                            SchemaUpdate.addColumn(COLUMN_ASSOCIATED_HOST),
                            SchemaUpdate.addColumn(COLUMN_ASSOCIATED_MAC),
                            SchemaUpdate.addColumn(COLUMN_ASSOCIATED_ASSETS)
                    )
            ))
            .build();

    /**
     * The lowest key is the initial version, here schema id 0 with id, timestamp and raw. firstKey
     * throws NoSuchElementException on an empty map, and requireNonNull guards against a null
     * value under that key.
     */
    public static Schema getInitialSchema() {
        final SchemaVersion initialVersion = Objects.requireNonNull(REGISTRY.get(REGISTRY.firstKey()), "initial schema version can't be null");
        return new Schema(initialVersion.schemaId(), initialVersion.columns());
    }

    /**
     * Built fresh on each call from the highest key, here version 3 with 19 top-level columns. The
     * Schema gets the version's id as its schema id.
     */
    public static Schema getLatestSchema() {
        final SchemaVersion latestVersion = Objects.requireNonNull(REGISTRY.get(REGISTRY.lastKey()), "latest schema version can't be null");
        return new Schema(latestVersion.schemaId(), latestVersion.columns());
    }

    /**
     * Keeps ids strictly greater than since, in ascending order because SortedMap values iterate
     * by key. For example, since = 1 gives versions 2 and 3, since = 3 gives an empty list, and
     * since = -1 gives every version.
     */
    public static List<SchemaVersion> getSchemaVersionsSince(final int since) {
        return REGISTRY.values()
                .stream()
                .filter(schemaVersion -> schemaVersion.schemaId() > since)
                .toList();
    }

    public static PartitionSpec getPartitionSpecForLatestSchema() {
        return getPartitionSpec(getLatestSchema());
    }

    /**
     * Partitions by the hour of the timestamp column, so the schema passed in must contain
     * timestamp, which every registered version does. For example, rows stamped 10:05 and 10:55 on
     * the same day fall into one partition.
     */
    public static PartitionSpec getPartitionSpec(Schema schema) {
        return PartitionSpec.builderFor(schema).hour(COLUMN_TIMESTAMP).build();
    }

    public static SortOrder getSortOrderForLatestSchema() {
        return getSortOrder(getLatestSchema());
    }

    /**
     * Orders rows newest first by timestamp.
     */
    public static SortOrder getSortOrder(Schema schema) {
        return SortOrder.builderFor(schema).desc(COLUMN_TIMESTAMP).build();
    }

    /**
     * columns is the complete schema at this version. updates are the steps from the previous
     * version to this one and are empty for the initial version.
     */
    public record SchemaVersion(int schemaId,
                                List<NestedField> columns,
                                List<SchemaUpdate> updates) {
        public static SchemaVersion of(int schemaId,
                                       List<NestedField> columns,
                                       List<SchemaUpdate> updates) {
            return new SchemaVersion(schemaId, columns, updates);
        }

        /**
         * For a version that needs no update steps, such as the initial one.
         */
        public static SchemaVersion of(int schemaId, List<NestedField> columns) {
            return new SchemaVersion(schemaId, columns, List.of());
        }
    }

    /**
     * One change to a named column, applied by applyUpdate against the columns of the version that
     * lists it.
     */
    public record SchemaUpdate(Operation op, String columnName) {

        public static SchemaUpdate addColumn(String columnName) {
            return new SchemaUpdate(Operation.ADD_COLUMN, columnName);
        }

        public static SchemaUpdate makeColumnOptional(String columnName) {
            return new SchemaUpdate(Operation.MAKE_COLUMN_OPTIONAL, columnName);
        }

        public static SchemaUpdate deleteColumn(String columnName) {
            return new SchemaUpdate(Operation.DELETE_COLUMN, columnName);
        }

        public enum Operation {
            ADD_COLUMN,
            DELETE_COLUMN,
            MAKE_COLUMN_OPTIONAL
        }

        /**
         * Only stages the change on updateSchema, which still has to be committed by the caller.
         * For ADD_COLUMN, the type and requiredness come from this version's column with the same
         * name. A name missing from that list throws IllegalStateException.
         */
        public void applyUpdate(UpdateSchema updateSchema, SchemaVersion version) {
            switch (op) {
                case ADD_COLUMN -> {
                    final NestedField column = version.columns()
                            .stream()
                            .filter(c -> c.name().equals(columnName))
                            .findFirst()
                            .orElseThrow(() -> new IllegalStateException(StringUtils.f("Missing column for name: %s",
                                    columnName)));
                    // Worked example: upgrading from version 0 applies version 1's two additions.
                    // There indexed is required, and schema id 1 < 2 permits it. Version 2 then
                    // makes indexed optional. A required column added in version 3 or later throws
                    // IllegalArgumentException.
                    if (column.isRequired()) {
                        // required columns need allowIncompatibleChanges and are only allowed before schema version 2
                        if (version.schemaId() < 2) {
                            // Iceberg rejects adding a required column unless incompatible changes
                            // are allowed, since existing rows have no value for it.
                            updateSchema.allowIncompatibleChanges().addRequiredColumn(column.name(), column.type());
                        } else {
                            throw new IllegalArgumentException(StringUtils.f(
                                    "Column %s cannot be added as a required column. " +
                                    "Required columns are not allowed.", column.name()));
                        }
                    } else if (column.isOptional()) {
                        // Optional columns are a compatible change; existing rows read them as
                        // null.
                        updateSchema.addColumn(column.name(), column.type());
                    } else {
                        throw new IllegalStateException(StringUtils.f("Column %s is neither required nor optional", column.name()));
                    }
                }
                // Deletes by name without consulting the version's column list.
                case DELETE_COLUMN -> updateSchema.deleteColumn(columnName());
                // Relaxing required to optional is a compatible change, so it needs no
                // allowIncompatibleChanges.
                case MAKE_COLUMN_OPTIONAL -> updateSchema.makeColumnOptional(columnName());
                default -> throw new IllegalStateException("Unsupported operation: " + op);
            }
        }
    }

    private IcebergSchemaRegistry() {
    }
}
