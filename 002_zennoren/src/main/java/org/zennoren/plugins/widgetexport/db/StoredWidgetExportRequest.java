package org.zennoren.plugins.widgetexport.db;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import org.zennoren.plugins.widgetexport.rest.ExportableWidget;
import org.graylog2.database.MongoEntity;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A widget export request as stored until the renderer has fetched it. The id is null before the
 * insert; created_at drives the expiry index.
 */
public record StoredWidgetExportRequest(@Nullable @ObjectId @Id @JsonProperty(FIELD_ID) String id,
                                        @JsonProperty(FIELD_CREATED_AT) DateTime createdAt,
                                        @JsonProperty(FIELD_WIDGET) @NotNull ExportableWidget widget,
                                        @JsonProperty(FIELD_DATA) @Nullable JsonNode data) implements MongoEntity {
    public static final String FIELD_ID = "id";
    public static final String FIELD_CREATED_AT = "created_at";
    public static final String FIELD_WIDGET = "widget";
    public static final String FIELD_DATA = "data";
}
