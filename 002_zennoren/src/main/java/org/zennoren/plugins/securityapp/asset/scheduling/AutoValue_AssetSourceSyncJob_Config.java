/*
 * Immutable value that holds the type and backend id of an asset sync job config;
 * AssetSourceSyncJob.Config.builder and Jackson both end up creating it. Both fields are required
 * and non-null: the builder setters reject null at once, and autoBuild names every property still
 * unset. equals, hashCode and toString all use both fields, so two configs with the same type and
 * backend id are equal.
 */
package org.zennoren.plugins.securityapp.asset.scheduling;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_AssetSourceSyncJob_Config extends AssetSourceSyncJob.Config {

  private final String type;

  private final String assetImportBackendId;

  private AutoValue_AssetSourceSyncJob_Config(
      String type,
      String assetImportBackendId) {
    this.type = type;
    this.assetImportBackendId = assetImportBackendId;
  }

  /**
   * These JSON names match the type key and FIELD_ASSET_IMPORT_BACKEND_ID, so serialization writes
   * both fields under the keys the builder reads.
   */
  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("asset_import_backend_id")
  @Override
  public String assetImportBackendId() {
    return assetImportBackendId;
  }

  @Override
  public String toString() {
    return "Config{"
        + "type=" + type + ", "
        + "assetImportBackendId=" + assetImportBackendId
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the accessors of any Config, not just this class, so another Config
    // implementation with the same values is equal.
    if (o instanceof AssetSourceSyncJob.Config) {
      AssetSourceSyncJob.Config that = (AssetSourceSyncJob.Config) o;
      return this.type.equals(that.type())
          && this.assetImportBackendId.equals(that.assetImportBackendId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field multiplies by 1000003 and XORs in that field's hash, so
    // both fields and their order affect the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= assetImportBackendId.hashCode();
    return h$;
  }

  @Override
  public AssetSourceSyncJob.Config.Builder toBuilder() {
    return new AutoValue_AssetSourceSyncJob_Config.Builder(this);
  }

  static final class Builder extends AssetSourceSyncJob.Config.Builder {
    private @Nullable String type;
    private @Nullable String assetImportBackendId;
    Builder() {
    }
    /**
     * Copies the current values for toBuilder, so a changed copy can be built without touching
     * this instance.
     */
    Builder(AssetSourceSyncJob.Config source) {
      this.type = source.type();
      this.assetImportBackendId = source.assetImportBackendId();
    }
    @Override
    public AssetSourceSyncJob.Config.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public AssetSourceSyncJob.Config.Builder assetImportBackendId(String assetImportBackendId) {
      if (assetImportBackendId == null) {
        throw new NullPointerException("Null assetImportBackendId");
      }
      this.assetImportBackendId = assetImportBackendId;
      return this;
    }
    @Override
    AssetSourceSyncJob.Config autoBuild() {
      // Example: a builder with only the type set fails with "Missing required properties:
      // assetImportBackendId".
      if (this.type == null
          || this.assetImportBackendId == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.assetImportBackendId == null) {
          missing.append(" assetImportBackendId");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AssetSourceSyncJob_Config(
          this.type,
          this.assetImportBackendId);
    }
  }

}
