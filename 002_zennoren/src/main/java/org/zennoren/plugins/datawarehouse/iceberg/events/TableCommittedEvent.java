/*
 * Event record carrying one Iceberg TableIdentifier; Jackson writes it as the JSON field
 * table_identifier and reads it back, converting through the ToString and FromString
 * TableIdentifierConverter classes.
 */
package org.zennoren.plugins.datawarehouse.iceberg.events;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.iceberg.TableIdentifierConverter;

public record TableCommittedEvent(
        @JsonDeserialize(converter = TableIdentifierConverter.FromString.class)
        @JsonSerialize(converter = TableIdentifierConverter.ToString.class)
        @JsonProperty("table_identifier") TableIdentifier tableIdentifier) {
}
