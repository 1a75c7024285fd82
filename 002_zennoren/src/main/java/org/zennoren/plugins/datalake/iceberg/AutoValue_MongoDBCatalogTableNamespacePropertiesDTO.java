/*
 * Immutable record of per-namespace properties in one catalog, with an optional id, the catalog
 * and namespace names, and a String-to-String property map. Jackson keys follow the @JsonProperty
 * names, and id is the mongojack document key stored as an ObjectId. The nested Builder rejects
 * null for catalog, namespace and properties, and build() lists every one still unset before it
 * constructs the instance. equals and hashCode cover all four fields, including the map contents.
 */
package org.zennoren.plugins.datalake.iceberg;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.Map;

import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_MongoDBCatalogTableNamespacePropertiesDTO extends MongoDBCatalogTableNamespacePropertiesDTO {

  private final @Nullable String id;

  private final String catalog;

  private final String namespace;

  /**
   * Holds the very map passed to the builder, with no copy in the shown code, so later changes by
   * the caller show up here and also change equals and hashCode.
   */
  private final Map<String, String> properties;

  /**
   * Called only from Builder.build(), which has already ensured that catalog, namespace and
   * properties are non-null.
   */
  private AutoValue_MongoDBCatalogTableNamespacePropertiesDTO(
      @Nullable String id,
      String catalog,
      String namespace,
      Map<String, String> properties) {
    this.id = id;
    this.catalog = catalog;
    this.namespace = namespace;
    this.properties = properties;
  }

  @JsonProperty("id")
  @Override
  @Nullable
  @Id
  @ObjectId
  public String id() {
    return id;
  }

  @JsonProperty("catalog")
  @Override
  public String catalog() {
    return catalog;
  }

  @JsonProperty("namespace")
  @Override
  public String namespace() {
    return namespace;
  }

  @JsonProperty("properties")
  @Override
  public Map<String, String> properties() {
    return properties;
  }

  @Override
  public String toString() {
    return "MongoDBCatalogTableNamespacePropertiesDTO{"
        + "id=" + id + ", "
        + "catalog=" + catalog + ", "
        + "namespace=" + namespace + ", "
        + "properties=" + properties
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any implementation of the abstract type through its accessors.
    if (o instanceof MongoDBCatalogTableNamespacePropertiesDTO) {
      MongoDBCatalogTableNamespacePropertiesDTO that = (MongoDBCatalogTableNamespacePropertiesDTO) o;
      // The null-safe check applies only to id; the map is compared with Map.equals, so entry
      // order does not matter.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.catalog.equals(that.catalog())
          && this.namespace.equals(that.namespace())
          && this.properties.equals(that.properties());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-by-1000003-then-XOR scheme per field in declaration order, with a
    // null id contributing 0 and the map contributing its content-based hashCode.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= catalog.hashCode();
    h$ *= 1000003;
    h$ ^= namespace.hashCode();
    h$ *= 1000003;
    h$ ^= properties.hashCode();
    return h$;
  }

  static final class Builder extends MongoDBCatalogTableNamespacePropertiesDTO.Builder {
    private String id;
    private @org.jspecify.annotations.Nullable String catalog;
    private @org.jspecify.annotations.Nullable String namespace;
    private @org.jspecify.annotations.Nullable Map<String, String> properties;
    Builder() {
    }
    /**
     * Accepts null, so an id can be left unset.
     */
    @Override
    public MongoDBCatalogTableNamespacePropertiesDTO.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public MongoDBCatalogTableNamespacePropertiesDTO.Builder catalog(String catalog) {
      if (catalog == null) {
        throw new NullPointerException("Null catalog");
      }
      this.catalog = catalog;
      return this;
    }
    @Override
    public MongoDBCatalogTableNamespacePropertiesDTO.Builder namespace(String namespace) {
      if (namespace == null) {
        throw new NullPointerException("Null namespace");
      }
      this.namespace = namespace;
      return this;
    }
    @Override
    public MongoDBCatalogTableNamespacePropertiesDTO.Builder properties(Map<String, String> properties) {
      if (properties == null) {
        throw new NullPointerException("Null properties");
      }
      this.properties = properties;
      return this;
    }
    @Override
    public MongoDBCatalogTableNamespacePropertiesDTO build() {
      if (this.catalog == null
          || this.namespace == null
          || this.properties == null) {
        // For example, leaving catalog and properties unset gives "Missing required properties:
        // catalog properties".
        StringBuilder missing = new StringBuilder();
        if (this.catalog == null) {
          missing.append(" catalog");
        }
        if (this.namespace == null) {
          missing.append(" namespace");
        }
        if (this.properties == null) {
          missing.append(" properties");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_MongoDBCatalogTableNamespacePropertiesDTO(
          this.id,
          this.catalog,
          this.namespace,
          this.properties);
    }
  }

}
