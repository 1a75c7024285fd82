/*
 * Holds a named data lake backend: an optional id, a title, a description and a settings object.
 * Jackson names each accessor, and the id accessor also carries MongoJack's @Id and @ObjectId,
 * which map it to the document id. The nested Builder requires title, description and settings but
 * leaves id optional, and build assembles an immutable instance. toBuilder goes the other way, for
 * edits.
 */
package org.zennoren.plugins.datalake.backend;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_DataLakeBackendConfig extends DataLakeBackendConfig {

  /**
   * May be null in a built instance; equals and hashCode treat null as a value of its own.
   */
  @Nullable
  private final String id;

  @NotBlank
  private final String title;

  private final String description;

  private final DataLakeBackendSettingsDTO settings;

  private AutoValue_DataLakeBackendConfig(
      @Nullable String id,
      @NotBlank String title,
      String description,
      DataLakeBackendSettingsDTO settings) {
    this.id = id;
    this.title = title;
    this.description = description;
    this.settings = settings;
  }

  @JsonProperty(value = "id")
  @Nullable
  @Id
  @ObjectId
  @Override
  public String id() {
    return id;
  }

  @JsonProperty(value = "title")
  @NotBlank
  @Override
  public String title() {
    return title;
  }

  @JsonProperty(value = "description")
  @Override
  public String description() {
    return description;
  }

  @JsonProperty(value = "settings")
  @Override
  public DataLakeBackendSettingsDTO settings() {
    return settings;
  }

  @Override
  public String toString() {
    return "DataLakeBackendConfig{"
        + "id=" + id + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "settings=" + settings
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DataLakeBackendConfig) {
      DataLakeBackendConfig that = (DataLakeBackendConfig) o;
      // Null-safe id check: two configs without ids are equal when the other fields match, while a
      // null id never matches a non-null one.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.settings.equals(that.settings());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // A null id contributes 0 to the mix; the other three fields are never null in a built
    // instance.
    h$ ^= (id == null) ? 0 : this.id.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    h$ ^= this.description.hashCode();
    h$ *= 1000003;
    h$ ^= this.settings.hashCode();
    return h$;
  }

  @Override
  public DataLakeBackendConfig.Builder toBuilder() {
    return new AutoValue_DataLakeBackendConfig.Builder(this);
  }

  static final class Builder extends DataLakeBackendConfig.Builder {
    /**
     * Not checked in build, so a config can be built without an id.
     */
    private String id;
    @NotBlank
    private @org.jspecify.annotations.Nullable String title;
    private @org.jspecify.annotations.Nullable String description;
    private @org.jspecify.annotations.Nullable DataLakeBackendSettingsDTO settings;
    Builder() {
    }
    /**
     * Copies all four fields, including a null id.
     */
    Builder(DataLakeBackendConfig source) {
      this.id = source.id();
      this.title = source.title();
      this.description = source.description();
      this.settings = source.settings();
    }
    @Override
    public DataLakeBackendConfig.Builder id(@Nullable String id) {
      // Accepts null, which clears any id copied from a source instance.
      this.id = id;
      return this;
    }
    @Override
    public DataLakeBackendConfig.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public DataLakeBackendConfig.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }
    @Override
    public DataLakeBackendConfig.Builder settings(DataLakeBackendSettingsDTO settings) {
      if (settings == null) {
        throw new NullPointerException("Null settings");
      }
      this.settings = settings;
      return this;
    }
    @Override
    public DataLakeBackendConfig build() {
      // Checks only for null, so an empty title still builds here; the NotBlank constraint is not
      // evaluated in this method.
      if (this.title == null
          || this.description == null
          || this.settings == null) {
        StringBuilder missing = new StringBuilder();
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.description == null) {
          missing.append(" description");
        }
        if (this.settings == null) {
          missing.append(" settings");
        }
        // The message lists each missing field in order. For example, with description and
        // settings unset it reads "Missing required properties: description settings".
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_DataLakeBackendConfig(
          this.id,
          this.title,
          this.description,
          this.settings);
    }
  }

}
