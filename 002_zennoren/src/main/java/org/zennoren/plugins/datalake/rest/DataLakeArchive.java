/*
 * Read-only REST view of one archived data block: its id, owning archive configuration, message
 * count, UTC time range, restore history and stream. The constants give the JSON field names,
 * which are used both by the record components and by the listing metadata. ENTITY_ATTRIBUTES and
 * ENTITY_DEFAULTS describe to a paged entity listing which columns are shown, filterable or
 * sortable, and the default sort. fromCatalogEntry builds an instance from a stored catalog entry
 * plus a stream title that the caller looks up.
 */
package org.zennoren.plugins.datalake.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.datalake.CatalogEntry;
import org.zennoren.plugins.datalake.DataLakeRetrievalResult;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;
import org.graylog2.rest.resources.entities.Sorting;
import org.graylog2.search.SearchQueryField;

/**
 * Represents archived data in the Data Lake.
 * <p>
 * This record encapsulates metadata about archived data, including its
 * timestamp range, message count, and association with a specific archive
 * configuration.
 * </p>
 */
public record DataLakeArchive(
    @JsonProperty(ID) String id,
    @JsonProperty(ARCHIVE_CONFIG_ID) String archiveConfigId,
    @JsonProperty(MESSAGE_COUNT) long messageCount,
    @JsonProperty(TIMESTAMP_FROM) ZonedDateTime timestampFrom,
    @JsonProperty(TIMESTAMP_TO) ZonedDateTime timestampTo,
    @JsonProperty(RESTORE_HISTORY) List<DataLakeRetrievalResult> restoreHistory,
    @JsonProperty(STREAM_ID) String streamId,
    @JsonProperty(STREAM_TITLE) String streamTitle) {

  /**
   * These snake_case names are the JSON keys and also the attribute ids in ENTITY_ATTRIBUTES, so
   * renaming one changes both the API output and the listing column.
   */
  public static final String ID = "id";
  public static final String ARCHIVE_CONFIG_ID = "archive_config_id";
  public static final String MESSAGE_COUNT = "message_count";
  public static final String TIMESTAMP_FROM = "timestamp_from";
  public static final String TIMESTAMP_TO = "timestamp_to";
  public static final String RESTORE_HISTORY = "restore_history";
  public static final String STREAM_ID = "stream_id";
  public static final String STREAM_TITLE = "stream_title";

  public static final String DEFAULT_SORT_FIELD = STREAM_ID;

  /**
   * Five columns are described; archive_config_id, restore_history and stream_title have no entry.
   * The stream column is filterable and shows the title from the "streams" collection instead of
   * the raw id. Only the two date columns are sortable.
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
          .id(TIMESTAMP_FROM)
          .title("From")
          .type(SearchQueryField.Type.DATE)
          .hidden(false)
          .searchable(false)
          .sortable(true)
          .filterable(true)
          .build(),
      EntityAttribute.builder()
          .id(TIMESTAMP_TO)
          .title("To")
          .type(SearchQueryField.Type.DATE)
          .hidden(false)
          .searchable(false)
          .sortable(true)
          .filterable(true)
          .build(),
      EntityAttribute.builder()
          .id(MESSAGE_COUNT)
          .title("Message count")
          .type(SearchQueryField.Type.LONG)
          .hidden(false)
          .searchable(false)
          .sortable(false)
          .build()
  );

  /**
   * The default listing sorts ascending by stream_id.
   */
  public static final EntityDefaults ENTITY_DEFAULTS = EntityDefaults.builder()
      .sort(Sorting.create(DEFAULT_SORT_FIELD, Sorting.Direction.ASC))
      .build();

  /**
   * A null record count becomes 0, so messageCount is never null. The min and max timestamps are
   * placed in UTC, and a missing one stays null. The stream title is not part of the catalog
   * entry, so the caller supplies it; the restore history is passed on as it is.
   */
  public static DataLakeArchive fromCatalogEntry(CatalogEntry catalogEntry, String streamTitle) {
    return new DataLakeArchive(
        catalogEntry.id(),
        catalogEntry.archiveConfigId(),
        Optional.ofNullable(catalogEntry.recordCount()).orElse(0L),
        Optional.ofNullable(catalogEntry.minTimestamp()).map(ts -> ts.atZone(ZoneOffset.UTC)).orElse(null),
        Optional.ofNullable(catalogEntry.maxTimestamp()).map(ts -> ts.atZone(ZoneOffset.UTC)).orElse(null),
        catalogEntry.restoreHistory(),
        catalogEntry.streamId(),
        streamTitle
    );
  }

  @JsonProperty(ID)
  @Override
  public String id() {
    return id;
  }

  @JsonProperty(ARCHIVE_CONFIG_ID)
  public String archiveConfigId() {
    return archiveConfigId;
  }

  @JsonProperty(MESSAGE_COUNT)
  public long messageCount() {
    return messageCount;
  }

  @JsonProperty(TIMESTAMP_FROM)
  public ZonedDateTime timestampFrom() {
    return timestampFrom;
  }

  @JsonProperty(TIMESTAMP_TO)
  public ZonedDateTime timestampTo() {
    return timestampTo;
  }

  @JsonProperty(RESTORE_HISTORY)
  public List<DataLakeRetrievalResult> restoreHistory() {
    return restoreHistory;
  }

  @JsonProperty(STREAM_ID)
  public String streamId() {
    return streamId;
  }

  @JsonProperty(STREAM_TITLE)
  public String streamTitle() {
    return streamTitle;
  }

}
