/*
 * Keeps a record when its list-valued field holds every one of the given values.
 */
package org.zennoren.plugins.datalake.iceberg.filter;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Set;

public record InMemorySetFilter(
        @JsonProperty("field_name") String fieldName,
        @JsonProperty("values") Set<?> values) implements InMemoryFilter {

    @Override
    public boolean filter(final org.apache.iceberg.data.Record record) {
        final Object fieldValue = record.getField(fieldName);
        // Only an ArrayList field can match; a null, missing or differently typed value returns
        // false. Example: field [a, b, c] with values {a, c} is true, and an empty values set is
        // true for any ArrayList field.
        if (fieldValue instanceof ArrayList<?> recordSetValue) {
            // Matches when the record's list holds every filter value
            return recordSetValue.containsAll(values);
        }
        return false;
    }
}
