/*
 * Configuration value of the optimize job with a single type string, serialized as type. Only the
 * nested Builder creates it. Its setter rejects null and autoBuild rejects an unset type, so the
 * rest of the class uses the field without null checks.
 */
package org.zennoren.plugins.datalake.archive;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_DataLakeOptimizeJob_Config extends DataLakeOptimizeJob.Config {

  private final String type;

  private AutoValue_DataLakeOptimizeJob_Config(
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

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Two configs are equal when both are optimize job configs with the same type, whatever their
    // class.
    if (o instanceof DataLakeOptimizeJob.Config) {
      DataLakeOptimizeJob.Config that = (DataLakeOptimizeJob.Config) o;
      return this.type.equals(that.type());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash code is 1000003 XOR the type's hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    return h$;
  }

  static final class Builder extends DataLakeOptimizeJob.Config.Builder {
    private String type;
    Builder() {
    }
    @Override
    public DataLakeOptimizeJob.Config.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    DataLakeOptimizeJob.Config autoBuild() {
      if (this.type == null) {
        throw new IllegalStateException("Missing required properties: type");
      }
      return new AutoValue_DataLakeOptimizeJob_Config(
          this.type);
    }
  }

}
