/*
 * Holds an immutable set of Azure storage settings: a type, an output path, an account name, an
 * encrypted account key, a container and an optional endpoint. Jackson names each accessor.
 * Instances come only from the nested Builder: its setters reject null for the five required
 * values, and autoBuild checks all five before calling the private constructor. toBuilder copies
 * an instance back into a builder for edits. equals and hashCode cover all six fields, so two
 * settings match only when every field matches, including the endpoint Optional.
 */
package org.zennoren.plugins.datalake.backend;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.graylog2.security.encryption.EncryptedValue;
import org.jspecify.annotations.Nullable;

final class AutoValue_AzureBackendSettingsDTO extends AzureBackendSettingsDTO {

  private final String type;

  private final String outputPath;

  private final String accountName;

  private final EncryptedValue accountKey;

  private final String container;

  /**
   * Never null in a built instance, because the Builder starts it as Optional.empty() and its
   * setter wraps a null argument as empty.
   */
  private final Optional<String> endpoint;

  /**
   * Stores the values as given, with no checks; the only caller is autoBuild, which has already
   * rejected null required values.
   */
  private AutoValue_AzureBackendSettingsDTO(
      String type,
      String outputPath,
      String accountName,
      EncryptedValue accountKey,
      String container,
      Optional<String> endpoint) {
    this.type = type;
    this.outputPath = outputPath;
    this.accountName = accountName;
    this.accountKey = accountKey;
    this.container = container;
    this.endpoint = endpoint;
  }

  @JsonProperty(value = "type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty(value = "output_path")
  @Override
  public String outputPath() {
    return outputPath;
  }

  @JsonProperty(value = "account_name")
  @Override
  public String accountName() {
    return accountName;
  }

  /**
   * Exposed to JSON as "key" rather than "account_key", so stored documents and clients must use
   * that name.
   */
  @JsonProperty(value = "key")
  @Override
  public EncryptedValue accountKey() {
    return accountKey;
  }

  @JsonProperty(value = "container")
  @Override
  public String container() {
    return container;
  }

  @JsonProperty(value = "endpoint_uri")
  @Override
  public Optional<String> endpoint() {
    return endpoint;
  }

  @Override
  public String toString() {
    return "AzureBackendSettingsDTO{"
        + "type=" + type + ", "
        + "outputPath=" + outputPath + ", "
        + "accountName=" + accountName + ", "
        + "accountKey=" + accountKey + ", "
        + "container=" + container + ", "
        + "endpoint=" + endpoint
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any AzureBackendSettingsDTO and reads the other side through its accessors, so the
    // other object need not be this exact class.
    if (o instanceof AzureBackendSettingsDTO) {
      AzureBackendSettingsDTO that = (AzureBackendSettingsDTO) o;
      return this.type.equals(that.type())
          && this.outputPath.equals(that.outputPath())
          && this.accountName.equals(that.accountName())
          && this.accountKey.equals(that.accountKey())
          && this.container.equals(that.container())
          && this.endpoint.equals(that.endpoint());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes the fields in declaration order by multiplying by 1000003 and then XORing in the field
    // hash. Starting from 1, the first step gives 1000003 before the type hash is applied, and int
    // overflow simply wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.outputPath.hashCode();
    h$ *= 1000003;
    h$ ^= this.accountName.hashCode();
    h$ *= 1000003;
    h$ ^= this.accountKey.hashCode();
    h$ *= 1000003;
    h$ ^= this.container.hashCode();
    h$ *= 1000003;
    h$ ^= this.endpoint.hashCode();
    return h$;
  }

  @Override
  public AzureBackendSettingsDTO.Builder toBuilder() {
    return new AutoValue_AzureBackendSettingsDTO.Builder(this);
  }

  static final class Builder extends AzureBackendSettingsDTO.Builder {
    private @Nullable String type;
    private @Nullable String outputPath;
    private @Nullable String accountName;
    private @Nullable EncryptedValue accountKey;
    private @Nullable String container;
    /**
     * Defaults to empty so that a builder with no endpoint still builds; the other fields stay
     * null until set and are required.
     */
    private Optional<String> endpoint = Optional.empty();
    Builder() {
    }
    /**
     * Copies every field from an existing instance, so calling autoBuild on an unchanged copy
     * yields an equal object.
     */
    Builder(AzureBackendSettingsDTO source) {
      this.type = source.type();
      this.outputPath = source.outputPath();
      this.accountName = source.accountName();
      this.accountKey = source.accountKey();
      this.container = source.container();
      this.endpoint = source.endpoint();
    }
    @Override
    public AzureBackendSettingsDTO.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public AzureBackendSettingsDTO.Builder outputPath(String outputPath) {
      if (outputPath == null) {
        throw new NullPointerException("Null outputPath");
      }
      this.outputPath = outputPath;
      return this;
    }
    @Override
    public AzureBackendSettingsDTO.Builder accountName(String accountName) {
      if (accountName == null) {
        throw new NullPointerException("Null accountName");
      }
      this.accountName = accountName;
      return this;
    }
    @Override
    public AzureBackendSettingsDTO.Builder accountKey(EncryptedValue accountKey) {
      if (accountKey == null) {
        throw new NullPointerException("Null accountKey");
      }
      this.accountKey = accountKey;
      return this;
    }
    @Override
    public AzureBackendSettingsDTO.Builder container(String container) {
      if (container == null) {
        throw new NullPointerException("Null container");
      }
      this.container = container;
      return this;
    }
    @Override
    public AzureBackendSettingsDTO.Builder endpoint(@javax.annotation.Nullable String endpoint) {
      // A null argument clears the endpoint to Optional.empty() instead of throwing, unlike the
      // setters for the required fields.
      this.endpoint = Optional.ofNullable(endpoint);
      return this;
    }
    @Override
    public AzureBackendSettingsDTO autoBuild() {
      // Reports every missing field at once. For example, with type and container unset the
      // message reads "Missing required properties: type container".
      if (this.type == null
          || this.outputPath == null
          || this.accountName == null
          || this.accountKey == null
          || this.container == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.outputPath == null) {
          missing.append(" outputPath");
        }
        if (this.accountName == null) {
          missing.append(" accountName");
        }
        if (this.accountKey == null) {
          missing.append(" accountKey");
        }
        if (this.container == null) {
          missing.append(" container");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AzureBackendSettingsDTO(
          this.type,
          this.outputPath,
          this.accountName,
          this.accountKey,
          this.container,
          this.endpoint);
    }
  }

}
