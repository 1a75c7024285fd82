/*
 * Holds the four-field configuration of DataLakeCatalogTableRefreshJob. The Builder gathers type,
 * action, table namespace and table name, rejecting null for each as it is set, and build() checks
 * that all four were set before it calls the private constructor. The instance exposes the fields
 * to Jackson as type, action, table_namespace and table_name, and bases equality and hashing on
 * all four, so two configs for the same table and action compare equal.
 */
package org.zennoren.plugins.datalake.jobs;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_DataLakeCatalogTableRefreshJob_Config extends DataLakeCatalogTableRefreshJob.Config {

  private final String type;

  private final DataLakeCatalogTableRefreshJob.Action action;

  private final String tableNamespace;

  private final String tableName;

  private AutoValue_DataLakeCatalogTableRefreshJob_Config(
      String type,
      DataLakeCatalogTableRefreshJob.Action action,
      String tableNamespace,
      String tableName) {
    this.type = type;
    this.action = action;
    this.tableNamespace = tableNamespace;
    this.tableName = tableName;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("action")
  @Override
  public DataLakeCatalogTableRefreshJob.Action action() {
    return action;
  }

  @JsonProperty("table_namespace")
  @Override
  public String tableNamespace() {
    return tableNamespace;
  }

  @JsonProperty("table_name")
  @Override
  public String tableName() {
    return tableName;
  }

  @Override
  public String toString() {
    return "Config{"
        + "type=" + type + ", "
        + "action=" + action + ", "
        + "tableNamespace=" + tableNamespace + ", "
        + "tableName=" + tableName
        + "}";
  }

  /**
   * Any DataLakeCatalogTableRefreshJob.Config compares equal when all four accessor values match.
   * The fields here are never null, because only build() reaches the private constructor, and it
   * does so after its null checks.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DataLakeCatalogTableRefreshJob.Config) {
      DataLakeCatalogTableRefreshJob.Config that = (DataLakeCatalogTableRefreshJob.Config) o;
      return this.type.equals(that.type())
          && this.action.equals(that.action())
          && this.tableNamespace.equals(that.tableNamespace())
          && this.tableName.equals(that.tableName());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies the running value by 1000003 before XORing in the next field's hash, so
    // the field order changes the result, and int overflow wraps silently. After the first step
    // with a type hash of 97 the value is 999970.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= action.hashCode();
    h$ *= 1000003;
    h$ ^= tableNamespace.hashCode();
    h$ *= 1000003;
    h$ ^= tableName.hashCode();
    return h$;
  }

  /**
   * Each setter rejects null at once with NullPointerException, so a field can only be null here
   * if it was never set, and build() names every such field.
   */
  static final class Builder extends DataLakeCatalogTableRefreshJob.Config.Builder {
    private String type;
    private DataLakeCatalogTableRefreshJob.Action action;
    private String tableNamespace;
    private String tableName;
    Builder() {
    }
    @Override
    public DataLakeCatalogTableRefreshJob.Config.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public DataLakeCatalogTableRefreshJob.Config.Builder action(DataLakeCatalogTableRefreshJob.Action action) {
      if (action == null) {
        throw new NullPointerException("Null action");
      }
      this.action = action;
      return this;
    }
    @Override
    public DataLakeCatalogTableRefreshJob.Config.Builder tableNamespace(String tableNamespace) {
      if (tableNamespace == null) {
        throw new NullPointerException("Null tableNamespace");
      }
      this.tableNamespace = tableNamespace;
      return this;
    }
    @Override
    public DataLakeCatalogTableRefreshJob.Config.Builder tableName(String tableName) {
      if (tableName == null) {
        throw new NullPointerException("Null tableName");
      }
      this.tableName = tableName;
      return this;
    }
    @Override
    public DataLakeCatalogTableRefreshJob.Config build() {
      if (this.type == null
          || this.action == null
          || this.tableNamespace == null
          || this.tableName == null) {
        // Each missing field adds its name with a leading space. With action and tableName unset,
        // the message reads "Missing required properties: action tableName".
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.action == null) {
          missing.append(" action");
        }
        if (this.tableNamespace == null) {
          missing.append(" tableNamespace");
        }
        if (this.tableName == null) {
          missing.append(" tableName");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_DataLakeCatalogTableRefreshJob_Config(
          this.type,
          this.action,
          this.tableNamespace,
          this.tableName);
    }
  }

}
