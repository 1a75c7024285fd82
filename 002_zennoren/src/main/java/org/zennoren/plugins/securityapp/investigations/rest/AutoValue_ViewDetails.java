/*
 * Immutable description of a view attached to an investigation, holding its id, title and view
 * type. The nested builder checks each value for null as it is set and checks in build() that all
 * three are present before calling the private constructor. toBuilder() starts a builder from an
 * existing instance so single fields can be changed.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;
import org.zennoren.plugins.views.search.views.ViewDTO;

final class AutoValue_ViewDetails extends ViewDetails {

  private final String id;

  private final String title;

  private final ViewDTO.Type type;

  private AutoValue_ViewDetails(
      String id,
      String title,
      ViewDTO.Type type) {
    this.id = id;
    this.title = title;
    this.type = type;
  }

  @JsonProperty(value = "id")
  @Override
  public String id() {
    return id;
  }

  @JsonProperty(value = "title")
  @Override
  public String title() {
    return title;
  }

  @JsonProperty(value = "type")
  @Override
  public ViewDTO.Type type() {
    return type;
  }

  @Override
  public String toString() {
    return "ViewDetails{"
        + "id=" + id + ", "
        + "title=" + title + ", "
        + "type=" + type
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ViewDetails) {
      ViewDetails that = (ViewDetails) o;
      // All three values must match, and the other side may be any ViewDetails implementation.
      return this.id.equals(that.id())
          && this.title.equals(that.title())
          && this.type.equals(that.type());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The result is ((1000003 ^ id) * 1000003 ^ title) * 1000003 ^ type, evaluated left to right
    // with int overflow wrapping.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    return h$;
  }

  @Override
  public ViewDetails.Builder toBuilder() {
    return new AutoValue_ViewDetails.Builder(this);
  }

  static final class Builder extends ViewDetails.Builder {
    private @Nullable String id;
    private @Nullable String title;
    private @Nullable ViewDTO.Type type;
    Builder() {
    }
    /**
     * Gives build() every required value up front, so a caller may replace just the title and
     * still build.
     */
    Builder(ViewDetails source) {
      this.id = source.id();
      this.title = source.title();
      this.type = source.type();
    }
    @Override
    public ViewDetails.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public ViewDetails.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public ViewDetails.Builder type(ViewDTO.Type type) {
      // Rejected here so the builder never holds a null it would later report as missing.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ViewDetails build() {
      // A builder with only a title set fails with "Missing required properties: id type".
      if (this.id == null
          || this.title == null
          || this.type == null) {
        StringBuilder missing = new StringBuilder();
        if (this.id == null) {
          missing.append(" id");
        }
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.type == null) {
          missing.append(" type");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ViewDetails(this.id, this.title, this.type);
    }
  }
}
