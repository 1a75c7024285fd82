/*
 * Per-record check run after rows are read, where true keeps the record; a JSON object with no
 * type deserializes as InMemorySetFilter.
 */
package org.zennoren.plugins.datalake.iceberg.filter;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = InMemorySetFilter.class)
public interface InMemoryFilter {

    boolean filter(org.apache.iceberg.data.Record record);
}
