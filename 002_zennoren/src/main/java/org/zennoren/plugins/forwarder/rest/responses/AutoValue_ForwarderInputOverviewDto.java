/*
 * Holds one immutable overview record of a forwarder input, together with the builder that
 * assembles it. Values enter through the nested Builder, whose build() checks the required
 * properties before it calls the private constructor. Every instance therefore has a non-null
 * title, inputProfileId, createdAt, configuration and type, while id and the four forwarder and
 * state fields may be null. The accessors expose the fields under snake_case JSON names, and
 * equals, hashCode and toString all cover the same eleven fields in the same order. toBuilder
 * copies an instance back into a Builder so that modified copies can be made.
 */
package org.zennoren.plugins.forwarder.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.Map;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_ForwarderInputOverviewDto extends ForwarderInputOverviewDto {
  /**
   * Null is allowed here, and equals and hashCode treat a null id as a value of its own.
   */
  private final @Nullable String id;

  private final String title;

  private final int version;

  private final String inputProfileId;

  private final DateTime createdAt;

  /**
   * Held by reference exactly as the builder received it, not copied, so later changes to that map
   * show through configuration() and change equals and hashCode results.
   */
  private final Map<String, Object> configuration;

  private final String type;

  private final @javax.annotation.Nullable String forwarderId;

  private final @javax.annotation.Nullable String forwarderTitle;

  private final @javax.annotation.Nullable String inputState;

  private final @javax.annotation.Nullable String stateMessage;

  /**
   * There are no null checks here because the constructor is private and only build() calls it,
   * after build() has rejected nulls in the required fields.
   */
  private AutoValue_ForwarderInputOverviewDto(
      @Nullable String id,
      String title,
      int version,
      String inputProfileId,
      DateTime createdAt,
      Map<String, Object> configuration,
      String type,
      @javax.annotation.Nullable String forwarderId,
      @javax.annotation.Nullable String forwarderTitle,
      @javax.annotation.Nullable String inputState,
      @javax.annotation.Nullable String stateMessage) {
    this.id = id;
    this.title = title;
    this.version = version;
    this.inputProfileId = inputProfileId;
    this.createdAt = createdAt;
    this.configuration = configuration;
    this.type = type;
    this.forwarderId = forwarderId;
    this.forwarderTitle = forwarderTitle;
    this.inputState = inputState;
    this.stateMessage = stateMessage;
  }

  @JsonProperty("id")
  @Override public @Nullable @Id @ObjectId String id() {
    return id;
  }

  @JsonProperty("title")
  @Override public String title() {
    return title;
  }

  @JsonProperty("version")
  @Override public int version() {
    return version;
  }

  @JsonProperty("input_profile_id")
  @Override public String inputProfileId() {
    return inputProfileId;
  }

  @JsonProperty("created_at")
  @Override public DateTime createdAt() {
    return createdAt;
  }

  @JsonProperty("configuration")
  @Override public Map<String, Object> configuration() {
    return configuration;
  }

  @JsonProperty("type")
  @Override public String type() {
    return type;
  }

  @JsonProperty("forwarder_id")
  @Override public @javax.annotation.Nullable String forwarderId() {
    return forwarderId;
  }

  @JsonProperty("forwarder_title")
  @Override public @javax.annotation.Nullable String forwarderTitle() {
    return forwarderTitle;
  }

  @JsonProperty("input_state")
  @Override public @javax.annotation.Nullable String inputState() {
    return inputState;
  }

  @JsonProperty("state_message")
  @Override public @javax.annotation.Nullable String stateMessage() {
    return stateMessage;
  }

  @Override
  public String toString() {
    // Prints every field, including the whole configuration map, and a null field appears as
    // "null".
    return "ForwarderInputOverviewDto{"
        + "id=" + id + ", "
        + "title=" + title + ", "
        + "version=" + version + ", "
        + "inputProfileId=" + inputProfileId + ", "
        + "createdAt=" + createdAt + ", "
        + "configuration=" + configuration + ", "
        + "type=" + type + ", "
        + "forwarderId=" + forwarderId + ", "
        + "forwarderTitle=" + forwarderTitle + ", "
        + "inputState=" + inputState + ", "
        + "stateMessage=" + stateMessage
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Matches any ForwarderInputOverviewDto, not only this class, by reading the other object
    // through its accessors; two nullable fields are equal when both are null.
    if (o instanceof ForwarderInputOverviewDto) {
      ForwarderInputOverviewDto that = (ForwarderInputOverviewDto) o;
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
           && this.title.equals(that.title())
           && this.version == that.version()
           && this.inputProfileId.equals(that.inputProfileId())
           && this.createdAt.equals(that.createdAt())
           && this.configuration.equals(that.configuration())
           && this.type.equals(that.type())
           && (this.forwarderId == null ? that.forwarderId() == null : this.forwarderId.equals(that.forwarderId()))
           && (this.forwarderTitle == null ? that.forwarderTitle() == null : this.forwarderTitle.equals(that.forwarderTitle()))
           && (this.inputState == null ? that.inputState() == null : this.inputState.equals(that.inputState()))
           && (this.stateMessage == null ? that.stateMessage() == null : this.stateMessage.equals(that.stateMessage()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field in declaration order multiplies by 1000003 and XORs in that
    // field's hash, using 0 for a null field, and int overflow simply wraps; for example, 1 *
    // 1000003 = 1000003, and a null id leaves it at 1000003 before title is mixed in.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.id == null ? 0 : this.id.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    // The int version is XORed in directly as its own hash.
    h$ ^= this.version;
    h$ *= 1000003;
    h$ ^= this.inputProfileId.hashCode();
    h$ *= 1000003;
    h$ ^= this.createdAt.hashCode();
    h$ *= 1000003;
    h$ ^= this.configuration.hashCode();
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.forwarderId == null ? 0 : this.forwarderId.hashCode();
    h$ *= 1000003;
    h$ ^= this.forwarderTitle == null ? 0 : this.forwarderTitle.hashCode();
    h$ *= 1000003;
    h$ ^= this.inputState == null ? 0 : this.inputState.hashCode();
    h$ *= 1000003;
    h$ ^= this.stateMessage == null ? 0 : this.stateMessage.hashCode();
    return h$;
  }

  @Override
  public ForwarderInputOverviewDto.Builder toBuilder() {
    // Returns a new Builder holding this instance's values, so changing the builder never alters
    // this object, whose fields are final.
    return new AutoValue_ForwarderInputOverviewDto.Builder(this);
  }

  /**
   * Object fields start as null, meaning "not set", but the int version cannot be null, so bit 1
   * of set$0 records whether version has been given.
   */
  static final class Builder extends ForwarderInputOverviewDto.Builder {
    private String id;
    private @org.jspecify.annotations.Nullable String title;
    private int version;
    private @org.jspecify.annotations.Nullable String inputProfileId;
    private @org.jspecify.annotations.Nullable DateTime createdAt;
    private @org.jspecify.annotations.Nullable Map<String, Object> configuration;
    private @org.jspecify.annotations.Nullable String type;
    private String forwarderId;
    private String forwarderTitle;
    private String inputState;
    private String stateMessage;
    /**
     * build() requires this to equal 1; for example, a Builder made with Builder() that never
     * receives version(...) keeps 0, and build() reports " version" as missing.
     */
    private byte set$0;

    /**
     * Starts empty; ForwarderInputOverviewDto.builder() calls version(0) straight away, so
     * builders created that way always have the version bit set.
     */
    Builder() {
    }

    /**
     * Copies every value from source and marks version as set, since the source already has one;
     * the configuration map is taken by reference.
     */
    Builder(ForwarderInputOverviewDto source) {
      this.id = source.id();
      this.title = source.title();
      this.version = source.version();
      this.inputProfileId = source.inputProfileId();
      this.createdAt = source.createdAt();
      this.configuration = source.configuration();
      this.type = source.type();
      this.forwarderId = source.forwarderId();
      this.forwarderTitle = source.forwarderTitle();
      this.inputState = source.inputState();
      this.stateMessage = source.stateMessage();
      set$0 = (byte) 1;
    }

    /**
     * Unlike the required setters, id accepts null without a check.
     */
    @Override
    public ForwarderInputOverviewDto.Builder id(String id) {
      this.id = id;
      return this;
    }

    @Override
    public ForwarderInputOverviewDto.Builder title(String title) {
      // A null argument fails here at once, with the property name in the message, instead of
      // surfacing later in build().
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }

    @Override
    public ForwarderInputOverviewDto.Builder version(int version) {
      this.version = version;
      // OR-ing in bit 1 keeps the flag set no matter how many times version is called.
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public ForwarderInputOverviewDto.Builder inputProfileId(String inputProfileId) {
      if (inputProfileId == null) {
        throw new NullPointerException("Null inputProfileId");
      }
      this.inputProfileId = inputProfileId;
      return this;
    }

    @Override
    public ForwarderInputOverviewDto.Builder createdAt(DateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }

    @Override
    public ForwarderInputOverviewDto.Builder configuration(Map<String, Object> configuration) {
      if (configuration == null) {
        throw new NullPointerException("Null configuration");
      }
      this.configuration = configuration;
      return this;
    }

    @Override
    public ForwarderInputOverviewDto.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }

    @Override
    public ForwarderInputOverviewDto.Builder forwarderId(@javax.annotation.Nullable String forwarderId) {
      // Optional setters accept null, so passing null clears a value copied from a source
      // instance.
      this.forwarderId = forwarderId;
      return this;
    }

    @Override
    public ForwarderInputOverviewDto.Builder forwarderTitle(@javax.annotation.Nullable String forwarderTitle) {
      this.forwarderTitle = forwarderTitle;
      return this;
    }

    @Override
    public ForwarderInputOverviewDto.Builder inputState(@javax.annotation.Nullable String inputState) {
      this.inputState = inputState;
      return this;
    }

    @Override
    public ForwarderInputOverviewDto.Builder stateMessage(@javax.annotation.Nullable String stateMessage) {
      this.stateMessage = stateMessage;
      return this;
    }

    @Override
    public ForwarderInputOverviewDto build() {
      // set$0 != 1 means version was never given; each missing name is appended with a leading
      // space, so a builder without title and type fails with "Missing required properties: title
      // type".
      if (set$0 != 1
          || this.title == null
          || this.inputProfileId == null
          || this.createdAt == null
          || this.configuration == null
          || this.type == null) {
        StringBuilder missing = new StringBuilder();
        if (this.title == null) {
          missing.append(" title");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" version");
        }
        if (this.inputProfileId == null) {
          missing.append(" inputProfileId");
        }
        if (this.createdAt == null) {
          missing.append(" createdAt");
        }
        if (this.configuration == null) {
          missing.append(" configuration");
        }
        if (this.type == null) {
          missing.append(" type");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Passes the builder's current values; the builder stays usable, and calling build() again
      // yields another instance equal to this one.
      return new AutoValue_ForwarderInputOverviewDto(
          this.id,
          this.title,
          this.version,
          this.inputProfileId,
          this.createdAt,
          this.configuration,
          this.type,
          this.forwarderId,
          this.forwarderTitle,
          this.inputState,
          this.stateMessage);
    }
  }

}
