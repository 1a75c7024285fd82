/*
 * Immutable value holder behind SecurityEvent that stores its eleven properties, exposes them
 * through getters carrying the same Jackson and MongoJack annotations as the abstract parent, and
 * defines value-based equals, hashCode and toString over all of them. The private constructor is
 * reachable only from the nested Builder. Callers fill the builder through
 * SecurityEvent.builder(), Jackson or toBuilder(), and then build() checks the four required
 * properties before constructing. toBuilder() copies an instance back into a Builder, which is how
 * SecurityEvent.addActionTaken derives a modified copy instead of mutating.
 */
package org.zennoren.plugins.securityapp.events.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Set;

import org.zennoren.events.event.EventDto;
import org.graylog2.security.html.HTMLSanitizerConverter;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * Collections are kept exactly as handed in, with no copying, so a set or list given to the
 * builder is the same object this instance returns.
 */
final class AutoValue_SecurityEvent extends SecurityEvent {

  /**
   * Null means the record has no stored identifier yet, and SecurityEvent.isSecurityEvent then
   * reports false.
   */
  private final @Nullable String id;

  private final String eventId;

  private final EventDto event;

  private final Status status;

  private final @Nullable DateTime openedAt;

  private final @Nullable DateTime closedAt;

  private final @Nullable DateTime updatedAt;

  private final @Nullable String owner;

  private final @Nullable String notes;

  /**
   * Never null after build(), because both the builder setter and build() reject null and
   * Builder.create presets an empty set.
   */
  private final Set<String> recordedMetrics;

  /**
   * May be null when no action was ever recorded; addActionTaken treats null as an empty list.
   */
  private final @Nullable List<ActionTaken> actionsTaken;

  private AutoValue_SecurityEvent(
      @Nullable String id,
      String eventId,
      EventDto event,
      Status status,
      @Nullable DateTime openedAt,
      @Nullable DateTime closedAt,
      @Nullable DateTime updatedAt,
      @Nullable String owner,
      @Nullable String notes,
      Set<String> recordedMetrics,
      @Nullable List<ActionTaken> actionsTaken) {
    // No null checks happen here because build() has already enforced the required properties
    // before calling this constructor.
    this.id = id;
    this.eventId = eventId;
    this.event = event;
    this.status = status;
    this.openedAt = openedAt;
    this.closedAt = closedAt;
    this.updatedAt = updatedAt;
    this.owner = owner;
    this.notes = notes;
    this.recordedMetrics = recordedMetrics;
    this.actionsTaken = actionsTaken;
  }

  @Id
  @ObjectId
  @JsonProperty(value = SecurityEvent.FIELD_ID)
  @Override
  public @Nullable String id() {
    return id;
  }

  @JsonProperty(value = SecurityEvent.FIELD_EVENT_ID)
  @Override
  public String eventId() {
    return eventId;
  }

  @JsonProperty(value = SecurityEvent.FIELD_EVENT)
  @Override
  public EventDto event() {
    return event;
  }

  @JsonProperty(value = SecurityEvent.FIELD_STATUS)
  @Override
  public Status status() {
    return status;
  }

  @JsonProperty(value = SecurityEvent.FIELD_OPENED_AT)
  @Override
  public @Nullable DateTime openedAt() {
    return openedAt;
  }

  @JsonProperty(value = SecurityEvent.FIELD_CLOSED_AT)
  @Override
  public @Nullable DateTime closedAt() {
    return closedAt;
  }

  @JsonProperty(value = SecurityEvent.FIELD_UPDATED_AT)
  @Override
  public @Nullable DateTime updatedAt() {
    return updatedAt;
  }

  @JsonProperty(value = SecurityEvent.FIELD_OWNER)
  @Override
  public @Nullable String owner() {
    return owner;
  }

  /**
   * Only the serialized form goes through HTMLSanitizerConverter; the in-memory value returned
   * here and printed by toString is the raw text.
   */
  @JsonSerialize(converter = HTMLSanitizerConverter.class)
  @JsonProperty(value = SecurityEvent.FIELD_NOTES)
  @Override
  public @Nullable String notes() {
    return notes;
  }

  @JsonProperty(value = SecurityEvent.FIELD_RECORDED_METRICS)
  @Override
  public Set<String> recordedMetrics() {
    return recordedMetrics;
  }

  @JsonProperty(value = SecurityEvent.FIELD_ACTIONS_TAKEN)
  @Override
  public @Nullable List<ActionTaken> actionsTaken() {
    return actionsTaken;
  }

  @Override
  public String toString() {
    return "SecurityEvent{"
        + "id=" + id + ", "
        + "eventId=" + eventId + ", "
        + "event=" + event + ", "
        + "status=" + status + ", "
        + "openedAt=" + openedAt + ", "
        + "closedAt=" + closedAt + ", "
        + "updatedAt=" + updatedAt + ", "
        + "owner=" + owner + ", "
        + "notes=" + notes + ", "
        + "recordedMetrics=" + recordedMetrics + ", "
        + "actionsTaken=" + actionsTaken
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Any SecurityEvent implementation can be equal to this one, because the other side is read
    // through its accessors. Nullable properties compare as equal when both are null.
    if (o instanceof SecurityEvent) {
      SecurityEvent that = (SecurityEvent) o;
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
           && this.eventId.equals(that.eventId())
           && this.event.equals(that.event())
           && this.status.equals(that.status())
           && (this.openedAt == null ? that.openedAt() == null : this.openedAt.equals(that.openedAt()))
           && (this.closedAt == null ? that.closedAt() == null : this.closedAt.equals(that.closedAt()))
           && (this.updatedAt == null ? that.updatedAt() == null : this.updatedAt.equals(that.updatedAt()))
           && (this.owner == null ? that.owner() == null : this.owner.equals(that.owner()))
           && (this.notes == null ? that.notes() == null : this.notes.equals(that.notes()))
           && this.recordedMetrics.equals(that.recordedMetrics())
           && (this.actionsTaken == null ? that.actionsTaken() == null : this.actionsTaken.equals(that.actionsTaken()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each property multiplies by 1000003 and XORs in that property's hash,
    // using 0 for null, with int overflow wrapping. For example, a null id gives 1 * 1000003 =
    // 1000003, then XOR 0 leaves 1000003 before eventId is mixed in. The property order and set
    // match equals, so equal objects hash equally.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= eventId.hashCode();
    h$ *= 1000003;
    h$ ^= event.hashCode();
    h$ *= 1000003;
    h$ ^= status.hashCode();
    h$ *= 1000003;
    h$ ^= (openedAt == null) ? 0 : openedAt.hashCode();
    h$ *= 1000003;
    h$ ^= (closedAt == null) ? 0 : closedAt.hashCode();
    h$ *= 1000003;
    h$ ^= (updatedAt == null) ? 0 : updatedAt.hashCode();
    h$ *= 1000003;
    h$ ^= (owner == null) ? 0 : owner.hashCode();
    h$ *= 1000003;
    h$ ^= (notes == null) ? 0 : notes.hashCode();
    h$ *= 1000003;
    h$ ^= recordedMetrics.hashCode();
    h$ *= 1000003;
    h$ ^= (actionsTaken == null) ? 0 : actionsTaken.hashCode();
    return h$;
  }

  @Override
  public SecurityEvent.Builder toBuilder() {
    // The returned builder starts with every current value, so changing one setter and calling
    // build() yields a copy that differs only there.
    return new Builder(this);
  }

  /**
   * Required properties are marked nullable here because they stay null until set, and build()
   * reports any still missing. Optional properties may be set to null freely.
   */
  static final class Builder extends SecurityEvent.Builder {
    private String id;
    private @Nullable String eventId;
    private @Nullable EventDto event;
    private @Nullable Status status;
    private DateTime openedAt;
    private DateTime closedAt;
    private DateTime updatedAt;
    private String owner;
    private String notes;
    private @Nullable Set<String> recordedMetrics;
    private List<ActionTaken> actionsTaken;
    Builder() {
    }
    /**
     * Copies references, not contents, so the new builder shares the source's set and list.
     */
    Builder(SecurityEvent source) {
      this.id = source.id();
      this.eventId = source.eventId();
      this.event = source.event();
      this.status = source.status();
      this.openedAt = source.openedAt();
      this.closedAt = source.closedAt();
      this.updatedAt = source.updatedAt();
      this.owner = source.owner();
      this.notes = source.notes();
      this.recordedMetrics = source.recordedMetrics();
      this.actionsTaken = source.actionsTaken();
    }
    @Override
    public SecurityEvent.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public SecurityEvent.Builder eventId(String eventId) {
      // Required properties fail fast with a NullPointerException naming the property, rather than
      // waiting for build().
      if (eventId == null) {
        throw new NullPointerException("Null eventId");
      }
      this.eventId = eventId;
      return this;
    }
    @Override
    public SecurityEvent.Builder event(EventDto event) {
      if (event == null) {
        throw new NullPointerException("Null event");
      }
      this.event = event;
      return this;
    }
    @Override
    public SecurityEvent.Builder status(Status status) {
      if (status == null) {
        throw new NullPointerException("Null status");
      }
      this.status = status;
      return this;
    }
    @Override
    public SecurityEvent.Builder openedAt(DateTime openedAt) {
      this.openedAt = openedAt;
      return this;
    }
    @Override
    public SecurityEvent.Builder closedAt(DateTime closedAt) {
      this.closedAt = closedAt;
      return this;
    }
    @Override
    public SecurityEvent.Builder updatedAt(DateTime updatedAt) {
      this.updatedAt = updatedAt;
      return this;
    }
    @Override
    public SecurityEvent.Builder owner(String owner) {
      this.owner = owner;
      return this;
    }
    @Override
    public SecurityEvent.Builder notes(String notes) {
      this.notes = notes;
      return this;
    }
    @Override
    public SecurityEvent.Builder recordedMetrics(Set<String> recordedMetrics) {
      // Passing null is rejected, so an empty set is the way to express no metrics.
      if (recordedMetrics == null) {
        throw new NullPointerException("Null recordedMetrics");
      }
      this.recordedMetrics = recordedMetrics;
      return this;
    }
    @Override
    public SecurityEvent.Builder actionsTaken(List<ActionTaken> actionsTaken) {
      // Null is accepted and clears the list, unlike the required setters.
      this.actionsTaken = actionsTaken;
      return this;
    }
    @Override
    public SecurityEvent build() {
      // Each missing required property is appended with a leading space. For example, if event and
      // status were never set, the message is "Missing required properties: event status".
      if (this.eventId == null
          || this.event == null
          || this.status == null
          || this.recordedMetrics == null) {
        StringBuilder missing = new StringBuilder();
        if (this.eventId == null) {
          missing.append(" eventId");
        }
        if (this.event == null) {
          missing.append(" event");
        }
        if (this.status == null) {
          missing.append(" status");
        }
        if (this.recordedMetrics == null) {
          missing.append(" recordedMetrics");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Optional properties are passed through even when null.
      return new AutoValue_SecurityEvent(
          this.id,
          this.eventId,
          this.event,
          this.status,
          this.openedAt,
          this.closedAt,
          this.updatedAt,
          this.owner,
          this.notes,
          this.recordedMetrics,
          this.actionsTaken);
    }
  }
}
