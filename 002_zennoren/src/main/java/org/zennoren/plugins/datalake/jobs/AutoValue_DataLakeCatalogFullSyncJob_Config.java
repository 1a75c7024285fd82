/*
 * Holds the single-field configuration of DataLakeCatalogFullSyncJob. The nested Builder rejects a
 * null type and checks that type was set before calling the private constructor, and the instance
 * exposes type to Jackson as "type" and bases equality and hashing on it alone.
 */
package org.zennoren.plugins.datalake.jobs;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_DataLakeCatalogFullSyncJob_Config extends DataLakeCatalogFullSyncJob.Config {

  private final String type;

  private AutoValue_DataLakeCatalogFullSyncJob_Config(
      String type) {
    this.type = type;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @Override
  public String toString() {
    return "Config{"
        + "type=" + type
        + "}";
  }

  /**
   * Accepts any DataLakeCatalogFullSyncJob.Config and compares through its type() accessor.
   * this.type cannot be null, because only build() reaches the private constructor and build()
   * rejects a missing type.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DataLakeCatalogFullSyncJob.Config) {
      DataLakeCatalogFullSyncJob.Config that = (DataLakeCatalogFullSyncJob.Config) o;
      return this.type.equals(that.type());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Example: a type whose hashCode is 97 gives 1 * 1000003 = 1000003, then 1000003 ^ 97 =
    // 999970.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    return h$;
  }

  static final class Builder extends DataLakeCatalogFullSyncJob.Config.Builder {
    private String type;
    Builder() {
    }
    @Override
    public DataLakeCatalogFullSyncJob.Config.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public DataLakeCatalogFullSyncJob.Config build() {
      if (this.type == null) {
        throw new IllegalStateException("Missing required properties: type");
      }
      return new AutoValue_DataLakeCatalogFullSyncJob_Config(
          this.type);
    }
  }

}
