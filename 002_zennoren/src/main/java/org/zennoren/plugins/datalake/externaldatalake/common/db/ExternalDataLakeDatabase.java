/*
 * MongoDB document holding the table and column listing for one data lake, catalog and schema
 * triple, with the time it was last updated. The FIELD_ constants name the stored keys. The
 * database service reuses them for its unique index and for lookups, so renaming one changes both
 * the stored shape and the queries.
 */
package org.zennoren.plugins.datalake.externaldatalake.common.db;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;

import org.graylog2.database.MongoEntity;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A null id marks a record not yet stored. ExternalDataLakeDatabaseService.save inserts such
 * records and replaces all others by id.
 */
public record ExternalDataLakeDatabase(@Nullable @JsonProperty  @Id @ObjectId String id,
                                       @JsonProperty(value = FIELD_DATA_LAKE) String dataLake,
                                       @JsonProperty(value = FIELD_CATALOG) String catalog,
                                       @JsonProperty(value = FIELD_SCHEMA) String schema,
                                       @JsonProperty(value = FIELD_TABLES) List<TableData> tables,
                                       @JsonProperty(value = FIELD_UPDATED_AT) DateTime updatedAt
) implements MongoEntity {
    public static final String FIELD_UPDATED_AT = "updated_at";
    public static final String FIELD_DATA_LAKE = "data_lake";
    public static final String FIELD_CATALOG = "catalog";
    public static final String FIELD_SCHEMA = "schema";
    public static final String FIELD_TABLES = "tables";


    /**
     * The accessors carry the same annotations as the components, so the getters read and write
     * the same key names as the record components.
     */
    @Override
    @Nullable
    @ObjectId
    @Id
    @JsonProperty
    public String id() {
        return id;
    }

    @JsonProperty(value = FIELD_DATA_LAKE)
    public String dataLake() {
        return dataLake;
    }

    @JsonProperty(value = FIELD_CATALOG)
    public String catalog() {
        return catalog;
    }

    @JsonProperty(value = FIELD_SCHEMA)
    public String schema() {
        return schema;
    }

    @JsonProperty(value = FIELD_TABLES)
    public List<TableData> tables() {
        return tables;
    }

    @JsonProperty(value = FIELD_UPDATED_AT)
    public DateTime updatedAt() {
        return updatedAt;
    }
}
