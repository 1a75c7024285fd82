/*
 * Represents one forwarder as an immutable record mapped by MongoJack. The string id is stored as
 * an ObjectId key, every accessor has a snake_case JSON name, and metrics is tied to a Jackson
 * view. Instances come from the nested Builder, either empty or prefilled from an existing value
 * through toBuilder(), then adjusted by setters and finished with build(). The Builder starts the
 * four Optional fields empty and requires title, nodeId, lastSeenAt, createdAt and metrics, while
 * id, state and heartbeatIntervalMillis may stay null. equals and hashCode cover all twelve
 * fields, so a new lastSeenAt makes two otherwise identical records unequal.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.forwarder.db.model.metrics.MetricDto;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_ForwarderDto extends ForwarderDto {

  /**
   * Only id, state and heartbeatIntervalMillis may be null in a built instance; the Optional
   * fields hold Optional.empty() rather than null when unset.
   */
  @Nullable
  private final String id;

  private final String title;

  private final Optional<String> description;

  private final String nodeId;

  private final Optional<String> hostname;

  private final Optional<String> version;

  private final Optional<String> inputProfileId;

  private final DateTime lastSeenAt;

  private final DateTime createdAt;

  @javax.annotation.Nullable
  private final ForwarderDto.State state;

  private final Set<MetricDto> metrics;

  @javax.annotation.Nullable
  private final Long heartbeatIntervalMillis;

  private AutoValue_ForwarderDto(
      @Nullable String id,
      String title,
      Optional<String> description,
      String nodeId,
      Optional<String> hostname,
      Optional<String> version,
      Optional<String> inputProfileId,
      DateTime lastSeenAt,
      DateTime createdAt,
      @javax.annotation.Nullable ForwarderDto.State state,
      Set<MetricDto> metrics,
      @javax.annotation.Nullable Long heartbeatIntervalMillis) {
    this.id = id;
    this.title = title;
    this.description = description;
    this.nodeId = nodeId;
    this.hostname = hostname;
    this.version = version;
    this.inputProfileId = inputProfileId;
    this.lastSeenAt = lastSeenAt;
    this.createdAt = createdAt;
    this.state = state;
    this.metrics = metrics;
    this.heartbeatIntervalMillis = heartbeatIntervalMillis;
  }

  @JsonProperty("id")
  @Id
  @ObjectId
  @Override
  public @Nullable String id() {
    return id;
  }

  @JsonProperty("title")
  @Override
  public String title() {
    return title;
  }

  @JsonProperty("description")
  @Override
  public Optional<String> description() {
    return description;
  }

  @JsonProperty("node_id")
  @Override
  public String nodeId() {
    return nodeId;
  }

  @JsonProperty("hostname")
  @Override
  public Optional<String> hostname() {
    return hostname;
  }

  @JsonProperty("version")
  @Override
  public Optional<String> version() {
    return version;
  }

  @JsonProperty("input_profile_id")
  @Override
  public Optional<String> inputProfileId() {
    return inputProfileId;
  }

  @JsonProperty("last_seen_at")
  @Override
  public DateTime lastSeenAt() {
    return lastSeenAt;
  }

  @JsonProperty("created_at")
  @Override
  public DateTime createdAt() {
    return createdAt;
  }

  @JsonProperty("state")
  @javax.annotation.Nullable
  @Override
  public ForwarderDto.State state() {
    return state;
  }

  /**
   * When Jackson serializes with an active view other than ForwarderView.DBView or a subclass of
   * it, metrics is left out; with no active view, it is written like any other property.
   */
  @JsonProperty("metrics")
  @JsonView(ForwarderView.DBView.class)
  @Override
  public Set<MetricDto> metrics() {
    return metrics;
  }

  @JsonProperty("heartbeat_interval_millis")
  @javax.annotation.Nullable
  @Override
  public Long heartbeatIntervalMillis() {
    return heartbeatIntervalMillis;
  }

  @Override
  public String toString() {
    return "ForwarderDto{"
        + "id=" + id + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "nodeId=" + nodeId + ", "
        + "hostname=" + hostname + ", "
        + "version=" + version + ", "
        + "inputProfileId=" + inputProfileId + ", "
        + "lastSeenAt=" + lastSeenAt + ", "
        + "createdAt=" + createdAt + ", "
        + "state=" + state + ", "
        + "metrics=" + metrics + ", "
        + "heartbeatIntervalMillis=" + heartbeatIntervalMillis
        + "}";
  }

  /**
   * Only the three nullable fields get null-aware comparisons. The others call equals directly and
   * rely on the setters and build() keeping them non-null. metrics is compared with Set.equals, so
   * element order does not matter.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ForwarderDto) {
      ForwarderDto that = (ForwarderDto) o;
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.nodeId.equals(that.nodeId())
          && this.hostname.equals(that.hostname())
          && this.version.equals(that.version())
          && this.inputProfileId.equals(that.inputProfileId())
          && this.lastSeenAt.equals(that.lastSeenAt())
          && this.createdAt.equals(that.createdAt())
          && (this.state == null ? that.state() == null : this.state.equals(that.state()))
          && this.metrics.equals(that.metrics())
          && (this.heartbeatIntervalMillis == null ? that.heartbeatIntervalMillis() == null : this.heartbeatIntervalMillis.equals(that.heartbeatIntervalMillis()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and XORs in the next field's hash, with a null id, state or
    // heartbeatIntervalMillis adding 0. The fields are folded in the same order as in equals, so
    // equal instances always hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.id == null ? 0 : this.id.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    h$ ^= this.description.hashCode();
    h$ *= 1000003;
    h$ ^= this.nodeId.hashCode();
    h$ *= 1000003;
    h$ ^= this.hostname.hashCode();
    h$ *= 1000003;
    h$ ^= this.version.hashCode();
    h$ *= 1000003;
    h$ ^= this.inputProfileId.hashCode();
    h$ *= 1000003;
    h$ ^= this.lastSeenAt.hashCode();
    h$ *= 1000003;
    h$ ^= this.createdAt.hashCode();
    h$ *= 1000003;
    h$ ^= this.state == null ? 0 : this.state.hashCode();
    h$ *= 1000003;
    h$ ^= this.metrics.hashCode();
    h$ *= 1000003;
    h$ ^= this.heartbeatIntervalMillis == null ? 0 : this.heartbeatIntervalMillis.hashCode();
    return h$;
  }

  /**
   * Because every field is final, x.toBuilder().lastSeenAt(t).build() returns a new record that
   * differs from x only in lastSeenAt, and x itself is unchanged.
   */
  @Override
  public ForwarderDto.Builder toBuilder() {
    return new AutoValue_ForwarderDto.Builder(this);
  }

  /**
   * The Optional fields start as Optional.empty(), so build() never reports them missing. The
   * fields marked nullable start as null and are the ones build() checks.
   */
  static final class Builder extends ForwarderDto.Builder {
    private String id;
    private @org.jspecify.annotations.Nullable String title;
    private Optional<String> description = Optional.empty();
    private @org.jspecify.annotations.Nullable String nodeId;
    private Optional<String> hostname = Optional.empty();
    private Optional<String> version = Optional.empty();
    private Optional<String> inputProfileId = Optional.empty();
    private @org.jspecify.annotations.Nullable DateTime lastSeenAt;
    private @org.jspecify.annotations.Nullable DateTime createdAt;
    private ForwarderDto.State state;
    private @org.jspecify.annotations.Nullable Set<MetricDto> metrics;
    private Long heartbeatIntervalMillis;
    Builder() {
    }
    /**
     * Prefills every field from the source through its accessors, so build() succeeds right away
     * unless the source returns null for a required property.
     */
    Builder(ForwarderDto source) {
      this.id = source.id();
      this.title = source.title();
      this.description = source.description();
      this.nodeId = source.nodeId();
      this.hostname = source.hostname();
      this.version = source.version();
      this.inputProfileId = source.inputProfileId();
      this.lastSeenAt = source.lastSeenAt();
      this.createdAt = source.createdAt();
      this.state = source.state();
      this.metrics = source.metrics();
      this.heartbeatIntervalMillis = source.heartbeatIntervalMillis();
    }
    @Override
    public ForwarderDto.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public ForwarderDto.Builder title(String title) {
      // The setters for required properties throw a NullPointerException that names the property.
      // This surfaces a null at the call site instead of later as a missing property in build().
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public ForwarderDto.Builder description(Optional<String> description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }
    @Override
    public ForwarderDto.Builder nodeId(String nodeId) {
      if (nodeId == null) {
        throw new NullPointerException("Null nodeId");
      }
      this.nodeId = nodeId;
      return this;
    }
    @Override
    public ForwarderDto.Builder hostname(Optional<String> hostname) {
      if (hostname == null) {
        throw new NullPointerException("Null hostname");
      }
      this.hostname = hostname;
      return this;
    }
    /**
     * Unlike the other Optional setters, this one takes a raw nullable String and wraps it with
     * Optional.ofNullable, so version(null) resets the field to empty instead of throwing.
     */
    @Override
    public ForwarderDto.Builder version(@javax.annotation.Nullable String version) {
      this.version = Optional.ofNullable(version);
      return this;
    }
    @Override
    public ForwarderDto.Builder inputProfileId(Optional<String> inputProfileId) {
      if (inputProfileId == null) {
        throw new NullPointerException("Null inputProfileId");
      }
      this.inputProfileId = inputProfileId;
      return this;
    }
    @Override
    public ForwarderDto.Builder lastSeenAt(DateTime lastSeenAt) {
      if (lastSeenAt == null) {
        throw new NullPointerException("Null lastSeenAt");
      }
      this.lastSeenAt = lastSeenAt;
      return this;
    }
    @Override
    public ForwarderDto.Builder createdAt(DateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }
    /**
     * state and heartbeatIntervalMillis accept null here, and build() never checks them, so a
     * record may be built without either one.
     */
    @Override
    public ForwarderDto.Builder state(ForwarderDto.State state) {
      this.state = state;
      return this;
    }
    @Override
    public ForwarderDto.Builder metrics(Set<MetricDto> metrics) {
      if (metrics == null) {
        throw new NullPointerException("Null metrics");
      }
      this.metrics = metrics;
      return this;
    }
    @Override
    public ForwarderDto.Builder heartbeatIntervalMillis(Long heartbeatIntervalMillis) {
      this.heartbeatIntervalMillis = heartbeatIntervalMillis;
      return this;
    }
    @Override
    public ForwarderDto build() {
      // Every missing required property is collected before throwing. For example, a Builder with
      // only title and metrics set fails with "Missing required properties: nodeId lastSeenAt
      // createdAt".
      if (this.title == null
          || this.nodeId == null
          || this.lastSeenAt == null
          || this.createdAt == null
          || this.metrics == null) {
        StringBuilder missing = new StringBuilder();
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.nodeId == null) {
          missing.append(" nodeId");
        }
        if (this.lastSeenAt == null) {
          missing.append(" lastSeenAt");
        }
        if (this.createdAt == null) {
          missing.append(" createdAt");
        }
        if (this.metrics == null) {
          missing.append(" metrics");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The arguments must follow the private constructor's parameter order. Several neighbours
      // share a type, such as the three Optional<String> fields and the two DateTime fields, so a
      // swap would still compile.
      return new AutoValue_ForwarderDto(
          this.id,
          this.title,
          this.description,
          this.nodeId,
          this.hostname,
          this.version,
          this.inputProfileId,
          this.lastSeenAt,
          this.createdAt,
          this.state,
          this.metrics,
          this.heartbeatIntervalMillis);
    }
  }

}
