/*
 * Four Jackson StdConverters for annotation-driven serialization: a single identifier to and from
 * a string, and lists converted element by element in order.
 */
package org.zennoren.plugins.datalake.iceberg;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.List;

import org.apache.iceberg.catalog.TableIdentifier;

/**
 * Jackson converters that store an Iceberg table identifier in its dotted string form, e.g.
 * "data-warehouse.streams.abc", and read it back.
 */
public final class TableIdentifierConverter {
    private TableIdentifierConverter() {
    }

    public static class ToString extends StdConverter<TableIdentifier, String> {
        @Override
        public String convert(TableIdentifier value) {
            // Joins the namespace levels and the name with dots; parse splits on every dot, so an
            // identifier round-trips only if no level contains one.
            return value.toString();
        }
    }

    public static class FromString extends StdConverter<String, TableIdentifier> {
        @Override
        public TableIdentifier convert(String value) {
            return TableIdentifier.parse(value);
        }
    }

    public static class ToListOfStrings extends StdConverter<List<TableIdentifier>, List<String>> {
        @Override
        public List<String> convert(List<TableIdentifier> value) {
            return value.stream().map(TableIdentifier::toString).toList();
        }
    }

    public static class FromListOfStrings extends StdConverter<List<String>, List<TableIdentifier>> {
        @Override
        public List<TableIdentifier> convert(List<String> value) {
            // The returned list is unmodifiable.
            return value.stream().map(TableIdentifier::parse).toList();
        }
    }
}
