/*
 * Immutable record of one catalog table, holding an optional id, the catalog, namespace and table
 * name, and the current and previous metadata locations. Jackson writes each accessor under the
 * key in its @JsonProperty, and mongojack treats id as the document key stored as an ObjectId.
 * Instances come only from the nested Builder. Its setters reject null for the five required
 * fields as soon as they are called. build() then reports every required field that is still unset
 * in one exception before it calls the private constructor. equals and hashCode cover all six
 * fields, and only id may be null.
 */
package org.zennoren.plugins.datalake.iceberg;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_MongoDBCatalogTableDTO extends MongoDBCatalogTableDTO {

  /**
   * The only field allowed to be null; equals, hashCode and toString each handle that case
   * explicitly.
   */
  private final @Nullable String id;

  private final String catalog;

  private final String namespace;

  private final String name;

  private final String metadataLocation;

  private final String previousMetadataLocation;

  /**
   * Performs no null checks itself; the guarantee that the five required fields are non-null comes
   * from Builder.build(), the only caller.
   */
  private AutoValue_MongoDBCatalogTableDTO(
      @Nullable String id,
      String catalog,
      String namespace,
      String name,
      String metadataLocation,
      String previousMetadataLocation) {
    this.id = id;
    this.catalog = catalog;
    this.namespace = namespace;
    this.name = name;
    this.metadataLocation = metadataLocation;
    this.previousMetadataLocation = previousMetadataLocation;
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

  @JsonProperty("name")
  @Override
  public String name() {
    return name;
  }

  /**
   * Serialised in snake_case, unlike the camelCase accessor name; renaming either side changes the
   * stored document shape.
   */
  @JsonProperty("metadata_location")
  @Override
  public String metadataLocation() {
    return metadataLocation;
  }

  @JsonProperty("previous_metadata_location")
  @Override
  public String previousMetadataLocation() {
    return previousMetadataLocation;
  }

  /**
   * A null id is printed as the literal text "null" by string concatenation.
   */
  @Override
  public String toString() {
    return "MongoDBCatalogTableDTO{"
        + "id=" + id + ", "
        + "catalog=" + catalog + ", "
        + "namespace=" + namespace + ", "
        + "name=" + name + ", "
        + "metadataLocation=" + metadataLocation + ", "
        + "previousMetadataLocation=" + previousMetadataLocation
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any MongoDBCatalogTableDTO, not just this class, and reads the other side through
    // its accessors.
    if (o instanceof MongoDBCatalogTableDTO) {
      MongoDBCatalogTableDTO that = (MongoDBCatalogTableDTO) o;
      // Only id needs a null-safe comparison; the other fields are dereferenced directly because
      // build() guarantees they are set.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.catalog.equals(that.catalog())
          && this.namespace.equals(that.namespace())
          && this.name.equals(that.name())
          && this.metadataLocation.equals(that.metadataLocation())
          && this.previousMetadataLocation.equals(that.previousMetadataLocation());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in declaration order, multiplies by 1000003 and then XORs in
    // that field's hash, with a null id contributing 0. Integer overflow wraps, which only changes
    // the value, and reordering fields would change every hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= catalog.hashCode();
    h$ *= 1000003;
    h$ ^= namespace.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= metadataLocation.hashCode();
    h$ *= 1000003;
    h$ ^= previousMetadataLocation.hashCode();
    return h$;
  }

  /**
   * Each field stays null until its setter runs, so build() can tell which required values were
   * never supplied.
   */
  static final class Builder extends MongoDBCatalogTableDTO.Builder {
    private String id;
    private @org.jspecify.annotations.Nullable String catalog;
    private @org.jspecify.annotations.Nullable String namespace;
    private @org.jspecify.annotations.Nullable String name;
    private @org.jspecify.annotations.Nullable String metadataLocation;
    private @org.jspecify.annotations.Nullable String previousMetadataLocation;
    Builder() {
    }
    @Override
    public MongoDBCatalogTableDTO.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public MongoDBCatalogTableDTO.Builder catalog(String catalog) {
      // Fails at the setter call, before build(), so the stack trace points at the caller passing
      // null.
      if (catalog == null) {
        throw new NullPointerException("Null catalog");
      }
      this.catalog = catalog;
      return this;
    }
    @Override
    public MongoDBCatalogTableDTO.Builder namespace(String namespace) {
      if (namespace == null) {
        throw new NullPointerException("Null namespace");
      }
      this.namespace = namespace;
      return this;
    }
    @Override
    public MongoDBCatalogTableDTO.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public MongoDBCatalogTableDTO.Builder metadataLocation(String metadataLocation) {
      if (metadataLocation == null) {
        throw new NullPointerException("Null metadataLocation");
      }
      this.metadataLocation = metadataLocation;
      return this;
    }
    @Override
    public MongoDBCatalogTableDTO.Builder previousMetadataLocation(String previousMetadataLocation) {
      if (previousMetadataLocation == null) {
        throw new NullPointerException("Null previousMetadataLocation");
      }
      this.previousMetadataLocation = previousMetadataLocation;
      return this;
    }
    @Override
    public MongoDBCatalogTableDTO build() {
      if (this.catalog == null
          || this.namespace == null
          || this.name == null
          || this.metadataLocation == null
          || this.previousMetadataLocation == null) {
        // Each missing name is appended with a leading space; for example, leaving namespace and
        // name unset gives "Missing required properties: namespace name".
        StringBuilder missing = new StringBuilder();
        if (this.catalog == null) {
          missing.append(" catalog");
        }
        if (this.namespace == null) {
          missing.append(" namespace");
        }
        if (this.name == null) {
          missing.append(" name");
        }
        if (this.metadataLocation == null) {
          missing.append(" metadataLocation");
        }
        if (this.previousMetadataLocation == null) {
          missing.append(" previousMetadataLocation");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // id is passed through as is and may be null.
      return new AutoValue_MongoDBCatalogTableDTO(
          this.id,
          this.catalog,
          this.namespace,
          this.name,
          this.metadataLocation,
          this.previousMetadataLocation);
    }
  }

}
