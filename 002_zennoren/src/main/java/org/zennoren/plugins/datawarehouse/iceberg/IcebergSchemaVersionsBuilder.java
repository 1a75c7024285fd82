/*
 * Collects schema versions into a sorted map and, in build(), checks that they form a consistent
 * history before returning it. The checks run in this order: the map is non-empty and starts at ID
 * 0; IDs are consecutive; versions after 1 have no update for a required column; field IDs never
 * go below version 0's lowest ID and keep their name and type once used; each version differs from
 * the one before, with an add or delete update for every field that appeared or disappeared. A
 * failed check throws, so a faulty registry fails as soon as it is built.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Maps;
import com.google.common.collect.SortedMapDifference;

import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.iceberg.types.Type;
import org.apache.iceberg.types.Types;
import org.graylog2.shared.utilities.StringUtils;

public final class IcebergSchemaVersionsBuilder {
    /**
     * Keys sort in natural order. Guava's build() throws if the same schema ID was put twice.
     */
    private final ImmutableSortedMap.Builder<Integer, IcebergSchemaRegistry.SchemaVersion> builder;

    private IcebergSchemaVersionsBuilder(ImmutableSortedMap.Builder<Integer, IcebergSchemaRegistry.SchemaVersion> builder) {
        this.builder = builder;
    }

    public static IcebergSchemaVersionsBuilder create() {
        return new IcebergSchemaVersionsBuilder(ImmutableSortedMap.naturalOrder());
    }

    public IcebergSchemaVersionsBuilder add(IcebergSchemaRegistry.SchemaVersion schemaVersion) {
        final int schemaId = schemaVersion.schemaId();

        // Checked as each version is added: every version except 0 must name at least one update,
        // while version 0 may have none.
        if (isNotFirstSchema(schemaVersion) && schemaVersion.updates().isEmpty()) {
            throw new IllegalArgumentException(StringUtils.f("Schema %d must have updates!", schemaId));
        }

        builder.put(schemaId, schemaVersion);
        return this;
    }

    public SortedMap<Integer, IcebergSchemaRegistry.SchemaVersion> build() {
        final ImmutableSortedMap<Integer, IcebergSchemaRegistry.SchemaVersion> versions = builder.build();

        if (versions.isEmpty()) {
            throw new IllegalArgumentException("Schema is empty");
        }

        final var firstSchema = Objects.requireNonNull(versions.firstEntry(), "first schemas entry can't be null");
        if (firstSchema.getKey() != 0) {
            throw new IllegalArgumentException("First schema ID is not 0");
        }

        // Starting at -1 makes the first expected ID 0. For example, keys 0, 1, 3 fail at 3 with
        // previous ID 1.
        int prevSchemaId = -1;
        for (Integer schemaId : versions.keySet()) {
            if (schemaId != (prevSchemaId + 1)) {
                throw new IllegalArgumentException(
                        StringUtils.f(
                                "Non-consecutive schema IDs not allowed. ID %d doesn't follow previous ID %d.",
                                schemaId,
                                prevSchemaId
                        )
                );
            }
            prevSchemaId = schemaId;
        }

        // Lowest field ID in version 0, which is 1 for the current registry. Later versions may
        // not use IDs below it.
        Integer firstFieldId = firstSchema.getValue().columns()
                .stream()
                .map(Types.NestedField::fieldId)
                .sorted()
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Couldn't find first column field ID"));

        for (Map.Entry<Integer, IcebergSchemaRegistry.SchemaVersion> entry : versions.entrySet()) {
            final Integer schemaId = entry.getKey();
            final IcebergSchemaRegistry.SchemaVersion schemaVersion = entry.getValue();

            // Versions 0 and 1 are skipped. From version 2 on, any update whose column is required
            // in that version throws, whatever its operation, so a make-optional update on a
            // column still marked required also fails. A deleted column is not in the list, so
            // delete updates pass.
            if (schemaId > 1) {
                for (IcebergSchemaRegistry.SchemaUpdate schemaUpdate : schemaVersion.updates()) {
                    String updatedColumnName = schemaUpdate.columnName();

                    final boolean isColumnRequired = schemaVersion.columns()
                            .stream()
                            .filter(c -> updatedColumnName.equals(c.name()))
                            .anyMatch(Types.NestedField::isRequired);

                    if (isColumnRequired) {
                        throw new IllegalArgumentException(StringUtils.f("Column %s cannot be added as a required column. Required columns are not allowed.", updatedColumnName));
                    }
                }
            }
        }


        // map contains all added fields by ID
        final TreeMap<Integer, HistoryColumn> columnHistoryFull = new TreeMap<>();
        // map contains fields of the previous version
        final TreeMap<Integer, HistoryColumn> prevVersionsColumns = new TreeMap<>();

        // Walks the versions oldest first, comparing each version's fields by ID against those of
        // the previous version.
        for (IcebergSchemaRegistry.SchemaVersion schemaVersion : versions.values()) {
            final TreeMap<Integer, HistoryColumn> diffMap = new TreeMap<>();
            for (Types.NestedField field : schemaVersion.columns()) {
                if (field.fieldId() < firstFieldId) {
                    throw new IllegalArgumentException(StringUtils.f("Field ID %d of column \"%s:%s\" can't be smaller than the first field ID %d", field.fieldId(), field.name(), field.type(), firstFieldId));
                }
                // A field ID seen in any earlier version, even one deleted since, must keep its
                // name and type, because the full history never drops entries. Only the required
                // flag may change; this is how version 2 turns indexed optional.
                if (columnHistoryFull.containsKey(field.fieldId())) {
                    final HistoryColumn hc = columnHistoryFull.get(field.fieldId());

                    if (!hc.name().equals(field.name())) {
                        throw new IllegalArgumentException(StringUtils.f("Field ID reuse detected: ID %d - expected=%s:%s actual=%s:%s", field.fieldId(), hc.name(), hc.type(), field.name(), field.type()));
                    }
                    if (!hc.type().equals(field.type())) {
                        throw new IllegalArgumentException(StringUtils.f("Incompatible type: ID %d \"%s\" - expected=%s actual=%s", field.fieldId(), hc.name(), hc.type(), field.type()));
                    }
                }
                final var hc = new HistoryColumn(
                        field.fieldId(),
                        field.name(),
                        field.type(),
                        field.isRequired()
                );
                diffMap.put(field.fieldId(), hc);
            }

            // Splits fields into removed (left only), added (right only) and changed (same ID,
            // different value). Only the first two groups need updates, so a required-to-optional
            // change needs none here. For version 0 the previous map is empty, so every field
            // lands on the right.
            final SortedMapDifference<Integer, HistoryColumn> diff = Maps.difference(prevVersionsColumns, diffMap);
            // Version 0 cannot reach this: equality with an empty previous map would need an empty
            // column list, which already failed at firstFieldId.
            if (diff.areEqual()) {
                throw new IllegalArgumentException(StringUtils.f("Schema %d is identical to schema %d", schemaVersion.schemaId(), schemaVersion.schemaId() - 1));
            }

            for (Map.Entry<Integer, HistoryColumn> lc : diff.entriesOnlyOnLeft().entrySet()) {
                ensureDeleteUpdateForColumn(schemaVersion, lc.getValue());
            }

            for (Map.Entry<Integer, HistoryColumn> lc : diff.entriesOnlyOnRight().entrySet()) {
                ensureAddUpdateForColumn(schemaVersion, lc.getValue());
            }

            // The previous-version map is replaced by this version's fields, while the full
            // history only grows; later entries overwrite earlier ones with the same ID.
            prevVersionsColumns.clear();
            prevVersionsColumns.putAll(diffMap);
            columnHistoryFull.putAll(diffMap);
        }

        return versions;
    }

    /**
     * Field snapshot compared through record equality over all four components, so a changed
     * required flag counts as a differing entry rather than an add or delete.
     */
    private record HistoryColumn(int id, String name, Type type, boolean isRequired) {
    }

    private void ensureAddUpdateForColumn(IcebergSchemaRegistry.SchemaVersion sv, HistoryColumn column) {
        final int schemaId = sv.schemaId();
        final String columnName = column.name();

        // Version 0 is exempt because it creates the table. The match is by column name and
        // operation only; the type is not compared.
        if (isNotFirstSchema(sv) && isMissingUpdateForColumn(sv, columnName, IcebergSchemaRegistry.SchemaUpdate.Operation.ADD_COLUMN)) {
            throw new IllegalArgumentException(StringUtils.f("Schema %d must have an add operation for column: %s:%s", schemaId, columnName, column.type()));
        }
    }

    private void ensureDeleteUpdateForColumn(IcebergSchemaRegistry.SchemaVersion sv, HistoryColumn column) {
        final int schemaId = sv.schemaId();
        final String columnName = column.name();

        if (isNotFirstSchema(sv) && isMissingUpdateForColumn(sv, columnName, IcebergSchemaRegistry.SchemaUpdate.Operation.DELETE_COLUMN)) {
            throw new IllegalArgumentException(StringUtils.f("Schema %d must have a delete operation for column: %s:%s", schemaId, columnName, column.type()));
        }
    }

    private boolean isNotFirstSchema(IcebergSchemaRegistry.SchemaVersion sv) {
        return sv.schemaId() > 0;
    }

    /**
     * True when no update has both the name and the operation. For example, a version whose only
     * update for a name is MAKE_COLUMN_OPTIONAL still counts as missing an ADD_COLUMN for it.
     */
    private boolean isMissingUpdateForColumn(IcebergSchemaRegistry.SchemaVersion sv, String columnName, IcebergSchemaRegistry.SchemaUpdate.Operation op) {
        return sv.updates()
                .stream()
                .filter(u -> u.columnName().equals(columnName))
                .filter(u -> u.op() == op)
                .findFirst()
                .isEmpty();
    }

}
