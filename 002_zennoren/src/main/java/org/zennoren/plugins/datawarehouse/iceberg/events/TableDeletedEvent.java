/*
 * Event record with one Iceberg TableIdentifier field; Jackson maps it to the JSON property
 * table_identifier, using the TableIdentifierConverter ToString class on output and FromString on
 * input.
 */
package org.zennoren.plugins.datawarehouse.iceberg.events;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.iceberg.TableIdentifierConverter;

public record TableDeletedEvent(
        @JsonDeserialize(converter = TableIdentifierConverter.FromString.class)
        @JsonSerialize(converter = TableIdentifierConverter.ToString.class)
        @JsonProperty("table_identifier") TableIdentifier tableIdentifier) {
}
