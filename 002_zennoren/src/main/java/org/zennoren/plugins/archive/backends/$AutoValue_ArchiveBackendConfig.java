/*
 * Holds an immutable archive backend configuration made of an id, a title, a description and
 * settings, with value-based equals, hashCode and toString. Both the constructor and the Builder
 * setters reject null for every field except id. build() reports all absent required fields in one
 * exception and then creates an AutoValue_ArchiveBackendConfig. toBuilder() starts a builder from
 * the current values, so one field can be changed and the object rebuilt.
 */
package org.zennoren.plugins.archive.backends;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.hibernate.validator.constraints.NotBlank;
import org.mongojack.Id;
import org.mongojack.ObjectId;

abstract class $AutoValue_ArchiveBackendConfig extends ArchiveBackendConfig {

  private final String id;
  private final String title;
  private final String description;
  private final ArchiveBackendSettingsDTO settings;

  /**
   * The null checks run in field order, so the first null among title, description and settings is
   * the one named in the NullPointerException.
   */
  $AutoValue_ArchiveBackendConfig(
      @Nullable String id,
      String title,
      String description,
      ArchiveBackendSettingsDTO settings) {
    this.id = id;
    if (title == null) {
      throw new NullPointerException("Null title");
    }
    this.title = title;
    if (description == null) {
      throw new NullPointerException("Null description");
    }
    this.description = description;
    if (settings == null) {
      throw new NullPointerException("Null settings");
    }
    this.settings = settings;
  }

  @Override
  @Id @ObjectId @Nullable @JsonProperty(value = "id")
  public String id() {
    return id;
  }

  @Override
  @NotBlank @JsonProperty(value = "title")
  public String title() {
    return title;
  }

  @Override
  @JsonProperty(value = "description")
  public String description() {
    return description;
  }

  @Override
  @JsonProperty(value = "settings")
  public ArchiveBackendSettingsDTO settings() {
    return settings;
  }

  @Override
  public String toString() {
    return "ArchiveBackendConfig{"
        + "id=" + id + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "settings=" + settings
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any ArchiveBackendConfig is compared through its accessors, so an object of another subclass
    // with the same values is equal.
    if (o instanceof ArchiveBackendConfig) {
      ArchiveBackendConfig that = (ArchiveBackendConfig) o;
      // Two configs with null ids are equal when the other fields match, while a null id never
      // equals a non-null one.
      return ((this.id == null) ? (that.id() == null) : this.id.equals(that.id()))
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.settings.equals(that.settings());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash multiplies the running value by a fixed constant before XOR-ing in each field's
    // hash, and a null id adds 0; it must keep using the same fields as equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    h$ ^= settings.hashCode();
    return h$;
  }

  @Override
  public ArchiveBackendConfig.Builder toBuilder() {
    // The new builder starts with all of this object's values, so building it unchanged gives an
    // equal object.
    return new $AutoValue_ArchiveBackendConfig.Builder(this);
  }

  /**
   * Its fields start null, and because the setters reject null except for id, a required field is
   * null only if it was never set.
   */
  static final class Builder extends ArchiveBackendConfig.Builder {
    private String id;
    private String title;
    private String description;
    private ArchiveBackendSettingsDTO settings;
    Builder() {
    }
    private Builder(ArchiveBackendConfig source) {
      this.id = source.id();
      this.title = source.title();
      this.description = source.description();
      this.settings = source.settings();
    }
    @Override
    public ArchiveBackendConfig.Builder id(@Nullable String id) {
      this.id = id;
      return this;
    }
    @Override
    public ArchiveBackendConfig.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public ArchiveBackendConfig.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }
    @Override
    public ArchiveBackendConfig.Builder settings(ArchiveBackendSettingsDTO settings) {
      if (settings == null) {
        throw new NullPointerException("Null settings");
      }
      this.settings = settings;
      return this;
    }
    @Override
    public ArchiveBackendConfig build() {
      // Names of unset required properties are appended, each with a leading space; with only
      // title set, the message reads "Missing required properties: description settings".
      String missing = "";
      if (this.title == null) {
        missing += " title";
      }
      if (this.description == null) {
        missing += " description";
      }
      if (this.settings == null) {
        missing += " settings";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // id may still be null at this point, since it is not required.
      return new AutoValue_ArchiveBackendConfig(
          this.id,
          this.title,
          this.description,
          this.settings);
    }
  }

}
