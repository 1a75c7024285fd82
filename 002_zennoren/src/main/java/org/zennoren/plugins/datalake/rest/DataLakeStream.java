/*
 * Defines the JSON shape of one Data Lake stream row, together with the column metadata that an
 * entity table uses to show, filter and sort those rows. The string constants play both roles:
 * they name the JSON properties of the record components and serve as the ids of the entity
 * attributes, so renaming one changes the API field and the table column at once. Rows are built
 * from catalog entries by fromCatalogEntry, with the stream title passed in by the caller.
 */
package org.zennoren.plugins.datalake.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.datalake.CatalogEntry;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;
import org.graylog2.rest.resources.entities.Sorting;
import org.graylog2.search.SearchQueryField;

/**
 * A stream as the Data Lake lists it: whether its messages go into the Data Lake, and what its
 * table holds so far.
 */
public record DataLakeStream(
    @JsonProperty(ID) String id,
    @JsonProperty(STREAM_ID) String streamId,
    @JsonProperty(STREAM_TITLE) String streamTitle,
    @JsonProperty(DATA_LAKE_ENABLED) boolean dataLakeEnabled,
    @JsonProperty(MESSAGE_COUNT) long messageCount,
    @JsonProperty(TIMESTAMP_FROM) ZonedDateTime timestampFrom,
    @JsonProperty(TIMESTAMP_TO) ZonedDateTime timestampTo) {

  public static final String ID = "id";
  public static final String STREAM_ID = "stream_id";
  public static final String STREAM_TITLE = "stream_title";
  public static final String DATA_LAKE_ENABLED = "data_lake_enabled";
  public static final String MESSAGE_COUNT = "message_count";
  public static final String TIMESTAMP_FROM = "timestamp_from";
  public static final String TIMESTAMP_TO = "timestamp_to";

  /**
   * The default sort column must be one of the attributes marked sortable below, and
   * data_lake_enabled is.
   */
  public static final String DEFAULT_SORT_FIELD = DATA_LAKE_ENABLED;

  /**
   * Of these columns, only the enabled flag and the two timestamps are sortable, only stream_id is
   * filterable, and none is searchable. The stream_id column points at the title property of the
   * streams collection. The stream_title property of the record has no attribute of its own, and
   * id is hidden.
   */
  public static final List<EntityAttribute> ENTITY_ATTRIBUTES = List.of(
      EntityAttribute.builder()
          .id(ID)
          .title(ID)
          .type(SearchQueryField.Type.OBJECT_ID)
          .hidden(true)
          .searchable(false)
          .sortable(false)
          .build(),
      EntityAttribute.builder()
          .id(STREAM_ID)
          .title("Stream")
          .type(SearchQueryField.Type.STRING)
          .hidden(false)
          .searchable(false)
          .sortable(false)
          .filterable(true)
          .relatedCollection("streams")
          .relatedProperty("title")
          .build(),
      EntityAttribute.builder()
          .id(DATA_LAKE_ENABLED)
          .title("Data Lake enabled")
          .type(SearchQueryField.Type.BOOLEAN)
          .hidden(false)
          .searchable(false)
          .sortable(true)
          .build(),
      EntityAttribute.builder()
          .id(MESSAGE_COUNT)
          .title("Message count")
          .type(SearchQueryField.Type.LONG)
          .hidden(false)
          .searchable(false)
          .sortable(false)
          .build(),
      EntityAttribute.builder()
          .id(TIMESTAMP_FROM)
          .title("From")
          .type(SearchQueryField.Type.DATE)
          .hidden(false)
          .searchable(false)
          .sortable(true)
          .build(),
      EntityAttribute.builder()
          .id(TIMESTAMP_TO)
          .title("To")
          .type(SearchQueryField.Type.DATE)
          .hidden(false)
          .searchable(false)
          .sortable(true)
          .build()
  );

  /**
   * Default ordering for the table: descending on the enabled flag.
   */
  public static final EntityDefaults ENTITY_DEFAULTS = EntityDefaults.builder()
      .sort(Sorting.create(DEFAULT_SORT_FIELD, Sorting.Direction.DESC))
      .build();

  /**
   * Like {@link DataLakeArchive#fromCatalogEntry}: a missing record count becomes 0, missing
   * timestamps stay null, present ones are placed in UTC.
   */
  public static DataLakeStream fromCatalogEntry(CatalogEntry catalogEntry, String streamTitle) {
    // Each nullable catalog value is wrapped in an Optional, so nulls are handled without
    // branches. A null record count becomes 0 and a count of 42 stays 42. A null min or max
    // timestamp passes through as null, while a present Instant is turned into a ZonedDateTime
    // with offset Z.
    return new DataLakeStream(
        catalogEntry.id(),
        catalogEntry.streamId(),
        streamTitle,
        catalogEntry.dataLakeEnabled(),
        Optional.ofNullable(catalogEntry.recordCount()).orElse(0L),
        Optional.ofNullable(catalogEntry.minTimestamp()).map(ts -> ts.atZone(ZoneOffset.UTC)).orElse(null),
        Optional.ofNullable(catalogEntry.maxTimestamp()).map(ts -> ts.atZone(ZoneOffset.UTC)).orElse(null)
    );
  }
}
