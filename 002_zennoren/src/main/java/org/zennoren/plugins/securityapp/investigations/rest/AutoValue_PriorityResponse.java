/*
 * Immutable value holding a priority entry's optional id, its text, a numeric priority and a
 * default flag, each bound to a JSON key. The constructor is private, so instances come only from
 * the nested Builder: build() checks that text, priority and isDefault were supplied and throws
 * IllegalStateException naming any that are missing. toBuilder() copies all four fields into a new
 * Builder so a caller can change some and build a fresh instance, and equals and hashCode use all
 * four fields.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_PriorityResponse extends PriorityResponse {

  private final @Nullable String id;

  private final String text;

  private final int priority;

  private final boolean isDefault;

  private AutoValue_PriorityResponse(
      @Nullable String id,
      String text,
      int priority,
      boolean isDefault) {
    this.id = id;
    this.text = text;
    this.priority = priority;
    this.isDefault = isDefault;
  }

  @JsonProperty("id")
  @Override
  @Nullable
  @Id
  @ObjectId
  public String id() {
    return id;
  }

  @JsonProperty("text")
  @Override
  public String text() {
    return text;
  }

  @JsonProperty("priority")
  @Override
  public int priority() {
    return priority;
  }

  /**
   * The JSON key is "default", not "isDefault", so clients and stored documents must use that
   * name.
   */
  @JsonProperty("default")
  @Override
  public boolean isDefault() {
    return isDefault;
  }

  @Override
  public String toString() {
    return "PriorityResponse{"
        + "id=" + id + ", "
        + "text=" + text + ", "
        + "priority=" + priority + ", "
        + "isDefault=" + isDefault
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof PriorityResponse) {
      PriorityResponse that = (PriorityResponse) o;
      // text is compared without a null check because build() refuses a null text; the other side
      // is read through its accessors, so any PriorityResponse can match.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
           && this.text.equals(that.text())
           && this.priority == that.priority()
           && this.isDefault == that.isDefault();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    // Each field is folded in by multiplying by 1000003 and XOR-ing its hash, wrapping on int
    // overflow; with a null id the value after the next line is 1000003 ^ 0 = 1000003.
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= text.hashCode();
    h$ *= 1000003;
    h$ ^= priority;
    h$ *= 1000003;
    h$ ^= isDefault ? 1231 : 1237;
    return h$;
  }

  @Override
  public PriorityResponse.Builder toBuilder() {
    return new AutoValue_PriorityResponse.Builder(this);
  }

  static final class Builder extends PriorityResponse.Builder {
    private String id;
    private @org.jspecify.annotations.Nullable String text;
    private int priority;
    private boolean isDefault;
    /**
     * Bit 1 marks priority as set and bit 2 marks isDefault; primitives cannot be null, so these
     * flags track absence, while text is tracked by being null.
     */
    private byte set$0;
    Builder() {
    }
    Builder(PriorityResponse source) {
      this.id = source.id();
      this.text = source.text();
      this.priority = source.priority();
      this.isDefault = source.isDefault();
      // 3 marks both primitives as set, since they were copied from a complete instance.
      set$0 = (byte) 3;
    }
    @Override
    public PriorityResponse.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public PriorityResponse.Builder text(String text) {
      if (text == null) {
        throw new NullPointerException("Null text");
      }
      this.text = text;
      return this;
    }
    @Override
    public PriorityResponse.Builder priority(int priority) {
      this.priority = priority;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public PriorityResponse.Builder isDefault(boolean isDefault) {
      this.isDefault = isDefault;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public PriorityResponse build() {
      // A builder given only text and priority has set$0 == 1, so the message reads "Missing
      // required properties: isDefault".
      if (set$0 != 3 || text == null) {
        StringBuilder missing = new StringBuilder();
        if (text == null) {
          missing.append(" text");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" priority");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" isDefault");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_PriorityResponse(
          this.id,
          this.text,
          this.priority,
          this.isDefault);
    }
  }

}
