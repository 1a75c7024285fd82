/*
 * Generated value class behind InputModel. It holds a non-null id and title, serializes them as
 * "id" and "title", and bases equality, hashing and toString on both.
 */
package org.zennoren.forwarder.rest.models.inputs;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_InputModel extends InputModel {
  private final String id;

  private final String title;

  AutoValue_InputModel(
      String id,
      String title) {
    // Each field is checked on its own, so the exception message names the first null field, id
    // before title.
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (title == null) {
      throw new NullPointerException("Null title");
    }
    this.title = title;
  }

  @JsonProperty("id")
  @Override public String id() {
    return id;
  }

  @JsonProperty("title")
  @Override public String title() {
    return title;
  }

  @Override
  public String toString() {
    return "InputModel{"
        + "id=" + id + ", "
        + "title=" + title
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Both fields must match. Two inputs with the same id but different titles are not equal.
    if (o instanceof InputModel) {
      InputModel that = (InputModel) o;
      return this.id.equals(that.id())
          && this.title.equals(that.title());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying the running value by 1000003 and then XORing the
    // field's hash. Because of that, swapping id and title generally gives a different hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    return h$;
  }

}
