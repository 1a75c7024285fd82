/*
 * Immutable record of an event definition id, an event key and a long timestamp, plus an optional
 * id that MongoJack maps to the document's _id. Instances come from the Builder, which refuses
 * null for the definition id and key and requires the timestamp to be set. toBuilder() seeds a
 * builder from an existing record, with the timestamp already marked set. The id takes part in
 * equals and hashCode, so a record without an id never equals one with an id even when the other
 * values match.
 */
package org.zennoren.plugins.events.processor.correlation;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_EventDeduplicationDto extends EventDeduplicationDto {

  @Nullable
  private final String id;

  private final String eventDefinitionId;

  private final String eventKey;

  private final long eventTimestamp;

  private AutoValue_EventDeduplicationDto(
      @Nullable String id,
      String eventDefinitionId,
      String eventKey,
      long eventTimestamp) {
    this.id = id;
    this.eventDefinitionId = eventDefinitionId;
    this.eventKey = eventKey;
    this.eventTimestamp = eventTimestamp;
  }

  @JsonProperty("id")
  @Nullable
  @Id
  @ObjectId
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("event_definition_id")
  @Override
  public String eventDefinitionId() {
    return eventDefinitionId;
  }

  @JsonProperty("event_key")
  @Override
  public String eventKey() {
    return eventKey;
  }

  @JsonProperty("event_timestamp")
  @Override
  public long eventTimestamp() {
    return eventTimestamp;
  }

  @Override
  public String toString() {
    return "EventDeduplicationDto{"
        + "id=" + id + ", "
        + "eventDefinitionId=" + eventDefinitionId + ", "
        + "eventKey=" + eventKey + ", "
        + "eventTimestamp=" + eventTimestamp
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof EventDeduplicationDto) {
      EventDeduplicationDto that = (EventDeduplicationDto) o;
      // The nullable id is compared null-aware; the other values cannot be null, because the
      // builder refuses it.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.eventDefinitionId.equals(that.eventDefinitionId())
          && this.eventKey.equals(that.eventKey())
          && this.eventTimestamp == that.eventTimestamp();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : this.id.hashCode();
    h$ *= 1000003;
    h$ ^= this.eventDefinitionId.hashCode();
    h$ *= 1000003;
    h$ ^= this.eventKey.hashCode();
    h$ *= 1000003;
    // Folds the high 32 bits of the timestamp onto the low 32 bits before mixing, as Long.hashCode
    // does.
    h$ ^= (int) ((this.eventTimestamp >>> 32) ^ this.eventTimestamp);
    return h$;
  }

  /**
   * Returns a new builder seeded from this record; building from it never changes this instance.
   */
  @Override
  public EventDeduplicationDto.Builder toBuilder() {
    return new AutoValue_EventDeduplicationDto.Builder(this);
  }

  static final class Builder extends EventDeduplicationDto.Builder {
    /**
     * The id is optional: no null check, and build() does not require it.
     */
    private String id;
    private @org.jspecify.annotations.Nullable String eventDefinitionId;
    private @org.jspecify.annotations.Nullable String eventKey;
    private long eventTimestamp;
    /**
     * Bit 1 marks eventTimestamp as set; the reference properties rely on null instead.
     */
    private byte set$0;
    Builder() {
    }
    /**
     * Copying the source's timestamp counts as setting it, so the flag is raised here.
     */
    Builder(EventDeduplicationDto source) {
      this.id = source.id();
      this.eventDefinitionId = source.eventDefinitionId();
      this.eventKey = source.eventKey();
      this.eventTimestamp = source.eventTimestamp();
      set$0 = (byte) 1;
    }
    @Override
    public EventDeduplicationDto.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public EventDeduplicationDto.Builder eventDefinitionId(String eventDefinitionId) {
      if (eventDefinitionId == null) {
        throw new NullPointerException("Null eventDefinitionId");
      }
      this.eventDefinitionId = eventDefinitionId;
      return this;
    }
    @Override
    public EventDeduplicationDto.Builder eventKey(String eventKey) {
      if (eventKey == null) {
        throw new NullPointerException("Null eventKey");
      }
      this.eventKey = eventKey;
      return this;
    }
    @Override
    public EventDeduplicationDto.Builder eventTimestamp(long eventTimestamp) {
      this.eventTimestamp = eventTimestamp;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public EventDeduplicationDto build() {
      // Needs the timestamp flag and both non-null strings; id may be null.
      if (set$0 == 1
          && this.eventDefinitionId != null
          && this.eventKey != null) {
        return new AutoValue_EventDeduplicationDto(
            this.id,
            this.eventDefinitionId,
            this.eventKey,
            this.eventTimestamp);
      }
      // With nothing set the message is "Missing required properties: eventDefinitionId eventKey
      // eventTimestamp".
      StringBuilder missing = new StringBuilder();
      if (this.eventDefinitionId == null) {
        missing.append(" eventDefinitionId");
      }
      if (this.eventKey == null) {
        missing.append(" eventKey");
      }
      if ((set$0 & 1) == 0) {
        missing.append(" eventTimestamp");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
