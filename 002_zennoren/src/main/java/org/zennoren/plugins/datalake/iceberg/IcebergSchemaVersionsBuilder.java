/*
 * Checks that a set of schema versions forms a valid evolution history and returns them as an
 * immutable map sorted by schema ID. add rejects any version other than schema 0 that has no
 * updates. build then checks the whole set. IDs must run 0, 1, 2 without gaps. Consecutive
 * versions must differ. A field ID must never return under another name or type. Every column
 * dropped or added between neighbouring versions needs a matching DELETE_COLUMN or ADD_COLUMN
 * update. The private helpers carry out these per-version checks.
 */
package org.zennoren.plugins.datalake.iceberg;

import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Maps;
import com.google.common.collect.SortedMapDifference;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.iceberg.types.Type;
import org.apache.iceberg.types.Types;
import org.zennoren.plugins.datalake.iceberg.IcebergSchemaRegistry.SchemaUpdate;
import org.zennoren.plugins.datalake.iceberg.IcebergSchemaRegistry.SchemaVersion;

import static java.util.Objects.requireNonNull;
import static org.graylog2.shared.utilities.StringUtils.f;

public final class IcebergSchemaVersionsBuilder {
    /**
     * Keys use natural Integer order, so build() sees versions in ascending schema ID. Adding the
     * same ID twice makes Guava's builder throw IllegalArgumentException when it is built.
     */
    private final ImmutableSortedMap.Builder<Integer, SchemaVersion> builder;

    private IcebergSchemaVersionsBuilder(ImmutableSortedMap.Builder<Integer, SchemaVersion> builder) {
        this.builder = builder;
    }

    public static IcebergSchemaVersionsBuilder create() {
        return new IcebergSchemaVersionsBuilder(ImmutableSortedMap.naturalOrder());
    }

    public IcebergSchemaVersionsBuilder add(SchemaVersion version) {
        final int schemaId = version.schemaId();
        // Only schema 0 may come without updates; every later version must list the changes that
        // lead to it.
        if (isNotFirstSchema(version) && version.updates().isEmpty()) {
            throw new IllegalArgumentException(f("Schema %d must have updates!", schemaId));
        }
        this.builder.put(schemaId, version);
        return this;
    }

    public SortedMap<Integer, SchemaVersion> build() {
        // Duplicate schema IDs from repeated add calls are rejected here by Guava with
        // IllegalArgumentException.
        final ImmutableSortedMap<Integer, SchemaVersion> versions = builder.build();
        if (versions.isEmpty()) {
            throw new IllegalArgumentException("Schema is empty");
        }

        final var firstSchema = requireNonNull(
                versions.firstEntry(),
                "first schemas entry can't be null");

        // Because the map is sorted, firstEntry is the lowest ID, and it must be 0.
        if (firstSchema.getKey() != 0) {
            throw new IllegalArgumentException("First schema ID is not 0");
        }

        // Starting at -1 forces the first key to be 0 and each later key to be exactly one more
        // than the one before. For example, keys 0, 1, 3 fail at 3, since 3 != 1 + 1.
        int prevSchemaId = -1;
        for (var schemaId : versions.keySet()) {
            if (schemaId != prevSchemaId + 1) {
                throw new IllegalArgumentException(f(
                        "Non-consecutive schema IDs not allowed. ID %d doesn't follow previous ID %d.",
                        schemaId, prevSchemaId));
            }
            prevSchemaId = schemaId;
        }

        // Takes the smallest field ID among schema 0's columns; schema 0 fields 3, 1, 2 give 1. A
        // schema 0 with no columns ends the build here with IllegalStateException.
        var firstColumnFieldId = firstSchema.getValue().columns()
                .stream()
                .map(Types.NestedField::fieldId)
                .sorted()
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Couldn't find first column field ID"));

        for (var entry : versions.entrySet()) {
            final var schemaId = entry.getKey();
            final var schemaVersion = entry.getValue();
            // Versions 0 and 1 are not checked. In later versions, an update whose column name
            // matches a required column in that version's column list fails the build.
            if (schemaId > 1) {
                for (var update : schemaVersion.updates()) {
                    var updatedColumnName = update.columnName();
                    var isColumnRequired = schemaVersion.columns().stream()
                            .filter(candidateColumn -> updatedColumnName.equals(candidateColumn.name()))
                            .anyMatch(Types.NestedField::isRequired);
                    if (isColumnRequired) {
                        throw new IllegalArgumentException(f(
                                "Column %s cannot be added as a required column. Required columns are not allowed.",
                                updatedColumnName));
                    }
                }
            }
        }

        // fullColumnHistory keeps every field ID seen in any earlier version, including columns
        // later dropped, so a dropped ID cannot come back under another name or type.
        // prevColumnHistory holds only the preceding version and is the left side of the diff.
        var fullColumnHistory = new TreeMap<Integer, HistoryColumn>();
        var prevColumnHistory = new TreeMap<Integer, HistoryColumn>();
        for (var schemaVersion : versions.values()) {
            var newColumnHistory = new TreeMap<Integer, HistoryColumn>();
            for (var column : schemaVersion.columns()) {
                if (column.fieldId() < firstColumnFieldId) {
                    throw new IllegalArgumentException(f(
                            "Field ID %d of column \"%s:%s\" can't be smaller than the first field ID %d",
                            column.fieldId(), column.name(), column.type(), firstColumnFieldId));
                }
                // If ID 5 was "source" of type string and a later version has ID 5 named "host",
                // the name check fails as ID reuse. If it keeps the name but changes the type, the
                // second check fails instead.
                if (fullColumnHistory.containsKey(column.fieldId())) {
                    final var historyColumn = fullColumnHistory.get(column.fieldId());
                    if (!historyColumn.name().equals(column.name())) {
                        throw new IllegalArgumentException(f(
                                "Field ID reuse detected: ID %d - expected=%s:%s actual=%s:%s",
                                column.fieldId(), historyColumn.name(), historyColumn.type(), column.name(), column.type()));
                    }
                    if (!historyColumn.type().equals(column.type())) {
                        throw new IllegalArgumentException(f(
                                "Incompatible type: ID %d \"%s\" - expected=%s actual=%s",
                                column.fieldId(), historyColumn.name(), historyColumn.type(), column.type()));
                    }
                }
                newColumnHistory.put(column.fieldId(), new HistoryColumn(
                        column.fieldId(),
                        column.name(),
                        column.type(),
                        column.isRequired()));
            }

            // For schema 0 the previous map is empty, so the diff is never equal, because schema 0
            // has at least one column by the check above. For later versions, an identical column
            // map rejects the version.
            SortedMapDifference<Integer, HistoryColumn> diff = Maps.difference(prevColumnHistory, newColumnHistory);
            if (diff.areEqual()) {
                throw new IllegalArgumentException(
                        f("Schema %d is identical to schema %d", schemaVersion.schemaId(), schemaVersion.schemaId() - 1));
            }

            // Entries only on the left existed in the previous version and are gone now, so they
            // need a delete update. Entries only on the right are new and need an add update.
            // Schema 0 passes through both helpers without checks.
            for (Map.Entry<Integer, HistoryColumn> diffEntry : diff.entriesOnlyOnLeft().entrySet()) {
                ensureDeleteUpdateForColumn(schemaVersion, diffEntry.getValue());
            }
            for (Map.Entry<Integer, HistoryColumn> diffEntry : diff.entriesOnlyOnRight().entrySet()) {
                ensureAddUpdateForColumn(schemaVersion, diffEntry.getValue());
            }

            // prevColumnHistory is replaced by this version for the next comparison.
            // fullColumnHistory only grows, with entries overwritten by the current version.
            prevColumnHistory.clear();
            prevColumnHistory.putAll(newColumnHistory);
            fullColumnHistory.putAll(newColumnHistory);
        }

        return versions;
    }

    /**
     * Snapshot of one column used for the diff. Record equality compares all four components, so a
     * changed required flag alone also makes entries differ.
     */
    private record HistoryColumn(int id, String name, Type type, boolean isRequired) {
    }

    /**
     * Throws unless a non-initial version has an ADD_COLUMN update naming the column. The match is
     * by name, so an add for a different column with the same name also satisfies it.
     */
    private void ensureAddUpdateForColumn(
            SchemaVersion schemaVersion,
            HistoryColumn prevColumn) {
        int schemaId = schemaVersion.schemaId();
        String columnName = prevColumn.name();
        if (isNotFirstSchema(schemaVersion)) {
            boolean isMissingAddUpdate = isMissingUpdateForColumn(schemaVersion, columnName, SchemaUpdate.Operation.ADD_COLUMN);
            if (isMissingAddUpdate) {
                throw new IllegalArgumentException(f("Schema %d must have an add operation for column: %s:%s", schemaId, columnName, prevColumn.type()));
            }
        }
    }

    /**
     * Same as the add check, but requires a DELETE_COLUMN update naming the dropped column from
     * the previous version.
     */
    private void ensureDeleteUpdateForColumn(
            SchemaVersion schemaVersion,
            HistoryColumn prevColumn) {
        int schemaId = schemaVersion.schemaId();
        String columnName = prevColumn.name();
        if (isNotFirstSchema(schemaVersion)) {
            boolean isMissingDeleteUpdate = isMissingUpdateForColumn(schemaVersion, columnName, SchemaUpdate.Operation.DELETE_COLUMN);
            if (isMissingDeleteUpdate) {
                throw new IllegalArgumentException(f("Schema %d must have a delete operation for column: %s:%s", schemaId, columnName, prevColumn.type()));
            }
        }
    }

    private boolean isNotFirstSchema(SchemaVersion schemaVersion) {
        return schemaVersion.schemaId() > 0;
    }

    /**
     * True when no update matches both the column name and the operation; field IDs play no part
     * in the match.
     */
    private boolean isMissingUpdateForColumn(SchemaVersion schemaVersion, String columnName, SchemaUpdate.Operation operation) {
        return schemaVersion.updates().stream()
                .filter(u -> u.columnName().equals(columnName))
                .filter(u -> u.op() == operation)
                .findFirst()
                .isEmpty();
    }
}
