package org.zennoren.plugins.datalake.archive;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import jakarta.annotation.Nullable;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datalake.iceberg.TableIdentifierConverter;

/**
 * Estimated contents of a table over a time range. Fields serialize under snake_case names, and
 * the table identifier is written as a string; it is null when the stream has no table.
 */
public record SizeEstimate(
        @JsonProperty("name") String name,
        @Nullable
        @JsonSerialize(converter = TableIdentifierConverter.ToString.class)
        @JsonProperty("table_identifier") TableIdentifier tableIdentifier,
        @JsonProperty("row_count") long rowCount,
        @JsonProperty("size_bytes") long sizeBytes,
        @JsonProperty("files_count") int filesCount) {}
