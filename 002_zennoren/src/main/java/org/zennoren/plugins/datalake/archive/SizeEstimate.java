package org.zennoren.plugins.datawarehouse.archive;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.iceberg.TableIdentifierConverter;

/**
 * Estimated contents of a table over a time range. Fields serialize under snake_case names, and
 * the table identifier is written as a string.
 */
public record SizeEstimate(
        @JsonSerialize(converter = TableIdentifierConverter.ToString.class)
        @JsonProperty("table_identifier") TableIdentifier tableIdentifier,
        @JsonProperty("from") Instant from,
        @JsonProperty("to") Instant to,
        @JsonProperty("row_count") long rowCount,
        @JsonProperty("size_bytes") long sizeBytes,
        @JsonProperty("files_count") int filesCount) {}
