/*
 * Describes one input as an immutable MongoJack-mapped record with snake_case JSON names, a
 * primitive int version, the inputProfileId it belongs to, a type string and an untyped
 * configuration map. Instances are created by the nested Builder, either fresh or prefilled
 * through toBuilder(). Every property except id must be present when build() is called. Because
 * version is a primitive that defaults to 0, the Builder tracks whether it was assigned with a
 * one-bit flag instead of a null check.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.Map;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_ForwarderInputDto extends ForwarderInputDto {

  @Nullable
  private final String id;

  private final String title;

  private final int version;

  private final String inputProfileId;

  private final DateTime createdAt;

  /**
   * configuration takes part in equals, hashCode and toString through the Map's own methods, so
   * two inputs match only if every key maps to values that are equal by their own equals.
   */
  private final Map<String, Object> configuration;

  private final String type;

  private AutoValue_ForwarderInputDto(
      @Nullable String id,
      String title,
      int version,
      String inputProfileId,
      DateTime createdAt,
      Map<String, Object> configuration,
      String type) {
    this.id = id;
    this.title = title;
    this.version = version;
    this.inputProfileId = inputProfileId;
    this.createdAt = createdAt;
    this.configuration = configuration;
    this.type = type;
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

  @JsonProperty("version")
  @Override
  public int version() {
    return version;
  }

  @JsonProperty("input_profile_id")
  @Override
  public String inputProfileId() {
    return inputProfileId;
  }

  @JsonProperty("created_at")
  @Override
  public DateTime createdAt() {
    return createdAt;
  }

  @JsonProperty("configuration")
  @Override
  public Map<String, Object> configuration() {
    return configuration;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @Override
  public String toString() {
    return "ForwarderInputDto{"
        + "id=" + id + ", "
        + "title=" + title + ", "
        + "version=" + version + ", "
        + "inputProfileId=" + inputProfileId + ", "
        + "createdAt=" + createdAt + ", "
        + "configuration=" + configuration + ", "
        + "type=" + type
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ForwarderInputDto) {
      ForwarderInputDto that = (ForwarderInputDto) o;
      // version is compared with == because it is a primitive; the other required fields use
      // equals directly, since build() guarantees that they are non-null.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.title.equals(that.title())
          && this.version == that.version()
          && this.inputProfileId.equals(that.inputProfileId())
          && this.createdAt.equals(that.createdAt())
          && this.configuration.equals(that.configuration())
          && this.type.equals(that.type());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.id == null ? 0 : this.id.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    // The int version is XORed in as-is, which gives the same result as Integer.hashCode, so no
    // boxing is needed.
    h$ ^= this.version;
    h$ *= 1000003;
    h$ ^= this.inputProfileId.hashCode();
    h$ *= 1000003;
    h$ ^= this.createdAt.hashCode();
    h$ *= 1000003;
    h$ ^= this.configuration.hashCode();
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    return h$;
  }

  @Override
  public ForwarderInputDto.Builder toBuilder() {
    return new AutoValue_ForwarderInputDto.Builder(this);
  }

  static final class Builder extends ForwarderInputDto.Builder {
    private String id;
    private @org.jspecify.annotations.Nullable String title;
    private int version;
    private @org.jspecify.annotations.Nullable String inputProfileId;
    private @org.jspecify.annotations.Nullable DateTime createdAt;
    private @org.jspecify.annotations.Nullable Map<String, Object> configuration;
    private @org.jspecify.annotations.Nullable String type;
    /**
     * Bit 0 records that version has been assigned. A null check cannot do this, because 0 is both
     * the field's default and a value a caller may pass.
     */
    private byte set$0;
    Builder() {
    }
    Builder(ForwarderInputDto source) {
      this.id = source.id();
      this.title = source.title();
      this.version = source.version();
      this.inputProfileId = source.inputProfileId();
      this.createdAt = source.createdAt();
      this.configuration = source.configuration();
      this.type = source.type();
      // A copied source always has a version, so the flag starts set and build() will not report
      // it missing.
      set$0 = (byte) 1;
    }
    @Override
    public ForwarderInputDto.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public ForwarderInputDto.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public ForwarderInputDto.Builder version(int version) {
      this.version = version;
      // Setting the bit marks version as assigned even for version(0), so an explicit 0 is
      // accepted by build().
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public ForwarderInputDto.Builder inputProfileId(String inputProfileId) {
      if (inputProfileId == null) {
        throw new NullPointerException("Null inputProfileId");
      }
      this.inputProfileId = inputProfileId;
      return this;
    }
    @Override
    public ForwarderInputDto.Builder createdAt(DateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }
    @Override
    public ForwarderInputDto.Builder configuration(Map<String, Object> configuration) {
      if (configuration == null) {
        throw new NullPointerException("Null configuration");
      }
      this.configuration = configuration;
      return this;
    }
    @Override
    public ForwarderInputDto.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ForwarderInputDto build() {
      // The set$0 != 1 test catches an unassigned version. For example, a new Builder given title,
      // inputProfileId, createdAt, configuration and type, but no version() call, still has set$0
      // == 0 and fails with "Missing required properties: version".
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
      // The arguments follow the private constructor's order. title, inputProfileId and type are
      // all Strings, so swapping two of them would compile without complaint.
      return new AutoValue_ForwarderInputDto(
          this.id,
          this.title,
          this.version,
          this.inputProfileId,
          this.createdAt,
          this.configuration,
          this.type);
    }
  }

}
