/*
 * The immutable CreateForwarderInputProfileRequest, holding a title and a description that are
 * both required.
 */
package org.zennoren.plugins.forwarder.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_CreateForwarderInputProfileRequest extends CreateForwarderInputProfileRequest {
  private final String title;

  private final String description;

  AutoValue_CreateForwarderInputProfileRequest(
      String title,
      String description) {
    // Each field is checked on construction: an empty string passes, but null throws a
    // NullPointerException naming the field, for example "Null description".
    if (title == null) {
      throw new NullPointerException("Null title");
    }
    this.title = title;
    if (description == null) {
      throw new NullPointerException("Null description");
    }
    this.description = description;
  }

  @JsonProperty("title")
  @Override public String title() {
    return title;
  }

  @JsonProperty("description")
  @Override public String description() {
    return description;
  }

  @Override
  public String toString() {
    return "CreateForwarderInputProfileRequest{"
        + "title=" + title + ", "
        + "description=" + description
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Equal to any CreateForwarderInputProfileRequest with the same title and description,
    // compared through the accessors, so an instance of another subclass can also be equal.
    if (o instanceof CreateForwarderInputProfileRequest) {
      CreateForwarderInputProfileRequest that = (CreateForwarderInputProfileRequest) o;
      return this.title.equals(that.title())
          && this.description.equals(that.description());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field, multiplies by 1000003 and then XORs in the field's hash, so
    // swapping the title and the description usually changes the hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    return h$;
  }

}
