/*
 * The concrete immutable Priority with a nullable id, an int rank and a required text. The
 * constructor is private, so instances come only from the nested Builder, which checks that rank
 * and text were set. toBuilder copies a priority into a new builder, changes are made there and
 * build makes a fresh instance. The id accessor keeps the Id and ObjectId marks, so it maps to the
 * Mongo document id.
 */
package org.zennoren.plugins.securityapp.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;
import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_Priority extends Priority {

  /**
   * May be null, for example on a priority built without an id; equals and hashCode treat null
   * explicitly.
   */
  private final @Nullable String id;

  private final int priority;

  private final String text;

  /**
   * Does no checks itself; Builder.build is the only caller and has already rejected a missing
   * rank or text.
   */
  private AutoValue_Priority(
      @Nullable String id,
      int priority,
      String text) {
    this.id = id;
    this.priority = priority;
    this.text = text;
  }

  @JsonProperty(value = "id")
  @Override
  @Nullable @Id @ObjectId public String id() {
    return id;
  }

  @JsonProperty(value = "priority")
  @Override
  public int priority() {
    return priority;
  }

  @JsonProperty(value = "text")
  @Override
  public String text() {
    return text;
  }

  @Override
  public String toString() {
    return "Priority{"
        + "id=" + id + ", "
        + "priority=" + priority + ", "
        + "text=" + text
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Priority) {
      Priority that = (Priority) o;
      // Compares ids null-safely, so two priorities without ids are equal when rank and text
      // match.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.priority == that.priority()
          && this.text.equals(that.text());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= priority;
    h$ *= 1000003;
    h$ ^= text.hashCode();
    return h$;
  }

  @Override
  public Priority.Builder toBuilder() {
    return new AutoValue_Priority.Builder(this);
  }

  /**
   * Holds the rank as Integer so that "never set" (null) differs from a real 0; priority(0) counts
   * as set.
   */
  static final class Builder extends Priority.Builder {
    private @Nullable String id;
    private @Nullable Integer priority;
    private @Nullable String text;
    Builder() {
    }
    /**
     * Used by toBuilder: starts from every value of the source, so only the changed properties
     * need setting.
     */
    Builder(Priority source) {
      this.id = source.id();
      this.priority = source.priority();
      this.text = source.text();
    }
    @Override
    public Priority.Builder id(@Nullable String id) {
      this.id = id;
      return this;
    }
    @Override
    public Priority.Builder priority(int priority) {
      this.priority = priority;
      return this;
    }
    @Override
    public Priority.Builder text(String text) {
      if (text == null) {
        throw new NullPointerException("Null text");
      }
      this.text = text;
      return this;
    }
    @Override
    public Priority build() {
      // Reports every missing property at once. With neither set, the message is "Missing required
      // properties: priority text". A set id is not required.
      if (this.priority == null
          || this.text == null) {
        StringBuilder missing = new StringBuilder();
        if (this.priority == null) {
          missing.append(" priority");
        }
        if (this.text == null) {
          missing.append(" text");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_Priority(this.id, this.priority, this.text);
    }
  }
}
