/*
 * Immutable note on an investigation holding its id, creation time, author and text. Values enter
 * through the nested builder, which rejects nulls in each setter and checks in build() that all
 * four are set, so the private constructor does no checks of its own. toBuilder() copies an
 * existing note back into a builder to make changed copies. The getters carry the JSON names, with
 * created_at and created_by in snake case.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import org.graylog2.security.html.HTMLSanitizerConverter;
import org.joda.time.DateTime;
import jakarta.annotation.Nullable;

final class AutoValue_NoteDetails extends NoteDetails {

  private final String id;

  private final DateTime createdAt;

  private final String createdBy;

  private final String content;

  private AutoValue_NoteDetails(
      String id,
      DateTime createdAt,
      String createdBy,
      String content) {
    this.id = id;
    this.createdAt = createdAt;
    this.createdBy = createdBy;
    this.content = content;
  }

  @JsonProperty(value = "id")
  @Override
  public String id() {
    return id;
  }

  @JsonProperty(value = "created_at")
  @Override
  public DateTime createdAt() {
    return createdAt;
  }

  @JsonProperty(value = "created_by")
  @Override
  public String createdBy() {
    return createdBy;
  }

  /**
   * Only the JSON output passes content through HTMLSanitizerConverter; toString, equals and
   * hashCode work on the text as stored.
   */
  @JsonProperty(value = "content")
  @JsonSerialize(converter = HTMLSanitizerConverter.class)
  @Override
  public String content() {
    return content;
  }

  @Override
  public String toString() {
    return "NoteDetails{"
        + "id=" + id + ", "
        + "createdAt=" + createdAt + ", "
        + "createdBy=" + createdBy + ", "
        + "content=" + content
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof NoteDetails) {
      NoteDetails that = (NoteDetails) o;
      // All four fields must match; the other object may be any NoteDetails, and equal field
      // values also give equal hashes below.
      return this.id.equals(that.id())
          && this.createdAt.equals(that.createdAt())
          && this.createdBy.equals(that.createdBy())
          && this.content.equals(that.content());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and XORs in the next field's hash, with int overflow
    // wrapping, so the order id, createdAt, createdBy, content changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= createdAt.hashCode();
    h$ *= 1000003;
    h$ ^= createdBy.hashCode();
    h$ *= 1000003;
    h$ ^= content.hashCode();
    return h$;
  }

  @Override
  public NoteDetails.Builder toBuilder() {
    return new AutoValue_NoteDetails.Builder(this);
  }

  static final class Builder extends NoteDetails.Builder {
    private @Nullable String id;
    private @Nullable DateTime createdAt;
    private @Nullable String createdBy;
    private @Nullable String content;
    Builder() {
    }
    /**
     * Copies every field, so build() on an untouched copy succeeds and yields a note equal to the
     * source.
     */
    Builder(NoteDetails source) {
      this.id = source.id();
      this.createdAt = source.createdAt();
      this.createdBy = source.createdBy();
      this.content = source.content();
    }
    @Override
    public NoteDetails.Builder id(String id) {
      // A null is refused at once here, so a missing value can only surface in build() as a field
      // that was never set.
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public NoteDetails.Builder createdAt(DateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }
    @Override
    public NoteDetails.Builder createdBy(String createdBy) {
      if (createdBy == null) {
        throw new NullPointerException("Null createdBy");
      }
      this.createdBy = createdBy;
      return this;
    }
    @Override
    public NoteDetails.Builder content(String content) {
      if (content == null) {
        throw new NullPointerException("Null content");
      }
      this.content = content;
      return this;
    }
    @Override
    public NoteDetails build() {
      // With only id and content set, the message reads "Missing required properties: createdAt
      // createdBy", listing the gaps in field order.
      if (this.id == null
          || this.createdAt == null
          || this.createdBy == null
          || this.content == null) {
        StringBuilder missing = new StringBuilder();
        if (this.id == null) {
          missing.append(" id");
        }
        if (this.createdAt == null) {
          missing.append(" createdAt");
        }
        if (this.createdBy == null) {
          missing.append(" createdBy");
        }
        if (this.content == null) {
          missing.append(" content");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_NoteDetails(this.id, this.createdAt, this.createdBy, this.content);
    }
  }
}
