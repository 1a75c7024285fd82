/*
 * Holds an MS365 user import's type and single filter string as an immutable value with field-wise
 * equality and a Builder, written to JSON as type and filter. The Builder's setters reject null,
 * and build() throws IllegalStateException naming every property still unset. toBuilder starts a
 * Builder from an existing Config.
 */
package org.zennoren.plugins.securityapp.asset.sources.model.microsoft365;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_MS365UserAssetImportBackend_Config extends MS365UserAssetImportBackend.Config {
  private final String type;

  private final String filter;

  private AutoValue_MS365UserAssetImportBackend_Config(
      String type,
      String filter) {
    this.type = type;
    this.filter = filter;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("filter")
  @Override
  public String filter() {
    return filter;
  }

  @Override
  public String toString() {
    return "Config{"
        + "type=" + type + ", "
        + "filter=" + filter
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Equality accepts any MS365UserAssetImportBackend.Config with the same type and filter, read
    // through its accessors.
    if (o instanceof MS365UserAssetImportBackend.Config) {
      MS365UserAssetImportBackend.Config that = (MS365UserAssetImportBackend.Config) o;
      return this.type.equals(that.type())
          && this.filter.equals(that.filter());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash starts at 1 and folds in type and then filter, multiplying by 1000003 before each,
    // which follows the order in which equals compares them.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= filter.hashCode();
    return h$;
  }

  @Override
  public MS365UserAssetImportBackend.Config.Builder toBuilder() {
    return new AutoValue_MS365UserAssetImportBackend_Config.Builder(this);
  }

  static final class Builder extends MS365UserAssetImportBackend.Config.Builder {
    private @Nullable String type;
    private @Nullable String filter;
    Builder() {
    }
    Builder(MS365UserAssetImportBackend.Config source) {
      this.type = source.type();
      // A copy of a built Config has both fields set, so build() succeeds without further calls.
      this.filter = source.filter();
    }
    @Override
    public MS365UserAssetImportBackend.Config.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public MS365UserAssetImportBackend.Config.Builder filter(String filter) {
      if (filter == null) {
        throw new NullPointerException("Null filter");
      }
      this.filter = filter;
      return this;
    }
    @Override
    public MS365UserAssetImportBackend.Config build() {
      // Both fields use null to mean unset. There is no primitive property here, so no set-bit is
      // tracked. Example: an empty Builder fails with "Missing required properties: type filter".
      if (this.type == null
          || this.filter == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.filter == null) {
          missing.append(" filter");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_MS365UserAssetImportBackend_Config(
          this.type,
          this.filter);
    }
  }

}
