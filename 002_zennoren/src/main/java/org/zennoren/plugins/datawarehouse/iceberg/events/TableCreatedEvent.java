/*
 * Event record holding a single Iceberg TableIdentifier, stored in JSON under table_identifier;
 * the ToString and FromString TableIdentifierConverter classes handle each direction when Jackson
 * serializes or deserializes it.
 */
package org.zennoren.plugins.datawarehouse.iceberg.events;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.iceberg.TableIdentifierConverter;

public record TableCreatedEvent(
        @JsonDeserialize(converter = TableIdentifierConverter.FromString.class)
        @JsonSerialize(converter = TableIdentifierConverter.ToString.class)
        @JsonProperty("table_identifier") TableIdentifier tableIdentifier) {
}
