/*
 * Configuration value of the deletion job, holding only its type string, written to JSON as type.
 * It is created through the nested Builder, whose autoBuild refuses to create it until a type is
 * set. For that reason the private constructor, equality and hash code all treat type as non-null.
 */
package org.zennoren.plugins.datalake.archive;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_DataLakeDeletionJob_Config extends DataLakeDeletionJob.Config {

  private final String type;

  private AutoValue_DataLakeDeletionJob_Config(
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
    if (o instanceof DataLakeDeletionJob.Config) {
      DataLakeDeletionJob.Config that = (DataLakeDeletionJob.Config) o;
      return this.type.equals(that.type());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    return h$;
  }

  static final class Builder extends DataLakeDeletionJob.Config.Builder {
    private String type;
    Builder() {
    }
    @Override
    public DataLakeDeletionJob.Config.Builder type(String type) {
      // A null type fails here, at the setter, with a NullPointerException.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    DataLakeDeletionJob.Config autoBuild() {
      // An unset type ends building with an IllegalStateException rather than producing an object
      // with a null type.
      if (this.type == null) {
        throw new IllegalStateException("Missing required properties: type");
      }
      return new AutoValue_DataLakeDeletionJob_Config(
          this.type);
    }
  }

}
