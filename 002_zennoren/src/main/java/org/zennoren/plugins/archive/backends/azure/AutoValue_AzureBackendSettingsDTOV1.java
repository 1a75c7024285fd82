/*
 * Holds Azure archive backend settings as an immutable value, with a mutable Builder that produces
 * it. The Builder collects fields through setters that reject null, or copies them from an
 * existing instance through toBuilder. autoBuild then checks that every required field is set
 * before it calls the private constructor. Instances compare and hash on all seven fields, and
 * Jackson writes them under the snake_case names on each accessor; the endpoint URI is the only
 * optional field and is held as an Optional rather than as null.
 */
package org.zennoren.plugins.archive.backends.azure;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Optional;

import org.graylog2.security.encryption.EncryptedValue;
import org.jspecify.annotations.Nullable;

final class AutoValue_AzureBackendSettingsDTOV1 extends AzureBackendSettingsDTOV1 {

  private final String type;

  private final String outputPath;

  private final String spoolDirectory;

  private final Optional<URI> endpointUri;

  private final String accountName;

  private final EncryptedValue accountKey;

  private final String container;

  private AutoValue_AzureBackendSettingsDTOV1(
      String type,
      String outputPath,
      String spoolDirectory,
      Optional<URI> endpointUri,
      String accountName,
      EncryptedValue accountKey,
      String container) {
    this.type = type;
    this.outputPath = outputPath;
    this.spoolDirectory = spoolDirectory;
    this.endpointUri = endpointUri;
    this.accountName = accountName;
    this.accountKey = accountKey;
    this.container = container;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("output_path")
  @Override
  public String outputPath() {
    return outputPath;
  }

  @JsonProperty("spool_directory")
  @Override
  public String spoolDirectory() {
    return spoolDirectory;
  }

  @JsonProperty("endpoint_uri")
  @Override
  public Optional<URI> endpointUri() {
    return endpointUri;
  }

  @JsonProperty("account_name")
  @Override
  public String accountName() {
    return accountName;
  }

  /**
   * Serialized under "key", not "account_key", matching FIELD_ACCOUNT_KEY in the abstract class.
   */
  @JsonProperty("key")
  @Override
  public EncryptedValue accountKey() {
    return accountKey;
  }

  @JsonProperty("container")
  @Override
  public String container() {
    return container;
  }

  @Override
  public String toString() {
    // The accountKey appears through its own toString, so what shows up here depends on how
    // EncryptedValue renders itself.
    return "AzureBackendSettingsDTOV1{"
        + "type=" + type + ", "
        + "outputPath=" + outputPath + ", "
        + "spoolDirectory=" + spoolDirectory + ", "
        + "endpointUri=" + endpointUri + ", "
        + "accountName=" + accountName + ", "
        + "accountKey=" + accountKey + ", "
        + "container=" + container
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any AzureBackendSettingsDTOV1, not only this class, and reads the other side through
    // its accessors, so field-by-field equality decides the result.
    if (o instanceof AzureBackendSettingsDTOV1) {
      AzureBackendSettingsDTOV1 that = (AzureBackendSettingsDTOV1) o;
      // No null guards are needed because autoBuild rejects null required fields and endpointUri
      // is always an Optional, so equals is called on each field directly.
      return this.type.equals(that.type())
          && this.outputPath.equals(that.outputPath())
          && this.spoolDirectory.equals(that.spoolDirectory())
          && this.endpointUri.equals(that.endpointUri())
          && this.accountName.equals(that.accountName())
          && this.accountKey.equals(that.accountKey())
          && this.container.equals(that.container());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds each field's hash in declaration order by multiplying by 1000003 and then XOR-ing, and
    // int overflow simply wraps. For example, from the starting value 1 the first step gives
    // 1000003 ^ type.hashCode(). Changing the field order changes the hash, but the hash stays
    // consistent with equals because both use the same seven fields.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= outputPath.hashCode();
    h$ *= 1000003;
    h$ ^= spoolDirectory.hashCode();
    h$ *= 1000003;
    h$ ^= endpointUri.hashCode();
    h$ *= 1000003;
    h$ ^= accountName.hashCode();
    h$ *= 1000003;
    h$ ^= accountKey.hashCode();
    h$ *= 1000003;
    h$ ^= container.hashCode();
    return h$;
  }

  @Override
  public AzureBackendSettingsDTOV1.Builder toBuilder() {
    // Returns a fresh Builder seeded with this instance's values; edits made to it leave this
    // immutable object untouched.
    return new AutoValue_AzureBackendSettingsDTOV1.Builder(this);
  }

  static final class Builder extends AzureBackendSettingsDTOV1.Builder {
    private @Nullable String type;
    private @Nullable String outputPath;
    private @Nullable String spoolDirectory;
    /**
     * Starts empty, so an object built without an endpoint holds Optional.empty() rather than
     * null.
     */
    private Optional<URI> endpointUri = Optional.empty();
    private @Nullable String accountName;
    private @Nullable EncryptedValue accountKey;
    private @Nullable String container;
    Builder() {
    }
    /**
     * Copies every field from source so a partial change keeps all other values, as
     * prepareConfigUpdate in AzureBackend does when it swaps in the old account key.
     */
    Builder(AzureBackendSettingsDTOV1 source) {
      this.type = source.type();
      this.outputPath = source.outputPath();
      this.spoolDirectory = source.spoolDirectory();
      this.endpointUri = source.endpointUri();
      this.accountName = source.accountName();
      this.accountKey = source.accountKey();
      this.container = source.container();
    }
    @Override
    public AzureBackendSettingsDTOV1.Builder type(String type) {
      // Each required setter fails fast with a NullPointerException naming the field, so a null
      // never reaches a built object.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public AzureBackendSettingsDTOV1.Builder outputPath(String outputPath) {
      if (outputPath == null) {
        throw new NullPointerException("Null outputPath");
      }
      this.outputPath = outputPath;
      return this;
    }
    @Override
    public AzureBackendSettingsDTOV1.Builder spoolDirectory(String spoolDirectory) {
      if (spoolDirectory == null) {
        throw new NullPointerException("Null spoolDirectory");
      }
      this.spoolDirectory = spoolDirectory;
      return this;
    }
    @Override
    public AzureBackendSettingsDTOV1.Builder endpointUri(@javax.annotation.Nullable URI endpointUri) {
      // Null is allowed and stored as Optional.empty(); the build method in the abstract class
      // uses this to clear an endpoint that has no scheme.
      this.endpointUri = Optional.ofNullable(endpointUri);
      return this;
    }
    /**
     * This getter on the builder lets build() inspect the pending endpoint before autoBuild runs.
     */
    @Override
    public Optional<URI> endpointUri() {
      return endpointUri;
    }
    @Override
    public AzureBackendSettingsDTOV1.Builder accountName(String accountName) {
      if (accountName == null) {
        throw new NullPointerException("Null accountName");
      }
      this.accountName = accountName;
      return this;
    }
    @Override
    public AzureBackendSettingsDTOV1.Builder accountKey(EncryptedValue accountKey) {
      if (accountKey == null) {
        throw new NullPointerException("Null accountKey");
      }
      this.accountKey = accountKey;
      return this;
    }
    @Override
    public AzureBackendSettingsDTOV1.Builder container(String container) {
      if (container == null) {
        throw new NullPointerException("Null container");
      }
      this.container = container;
      return this;
    }
    @Override
    public AzureBackendSettingsDTOV1 autoBuild() {
      // Checks all six required fields together so one exception can list every missing one. For
      // example, if type and container were never set, the message reads "Missing required
      // properties: type container".
      if (this.type == null
          || this.outputPath == null
          || this.spoolDirectory == null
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
        if (this.spoolDirectory == null) {
          missing.append(" spoolDirectory");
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
      return new AutoValue_AzureBackendSettingsDTOV1(
          this.type,
          this.outputPath,
          this.spoolDirectory,
          this.endpointUri,
          this.accountName,
          this.accountKey,
          this.container);
    }
  }

}
