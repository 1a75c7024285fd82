/*
 * Holds one S3 data lake backend configuration as an immutable value and builds it through a
 * nested Builder. The Builder collects eight properties: type, bucket and outputPath are required,
 * and the five AWS and endpoint properties are optional and start out empty. autoBuild checks the
 * required properties before it calls the private constructor. toBuilder copies an existing value
 * back into a Builder, so changes produce a new instance. equals and hashCode both use all eight
 * properties, and the JsonProperty names on the accessors give the snake_case keys used in
 * serialized JSON.
 */
package org.zennoren.plugins.datalake.backend;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Optional;

import org.graylog2.security.encryption.EncryptedValue;
import org.jspecify.annotations.Nullable;

final class AutoValue_S3BackendSettingsDTO extends S3BackendSettingsDTO {
  private final String type;
  private final String bucket;
  /**
   * Optional properties hold Optional.empty() rather than null when the Builder received no value
   * or received null.
   */
  private final Optional<String> awsRegion;
  private final Optional<URI> endpointUri;
  private final Optional<String> awsAccessKeyId;
  private final Optional<EncryptedValue> awsSecretAccessKey;
  private final Optional<String> awsAssumeRoleArn;
  private final String outputPath;

  /**
   * The constructor does no null checks of its own; it relies on Builder.autoBuild, the only
   * caller, having rejected a missing type, bucket or outputPath.
   */
  private AutoValue_S3BackendSettingsDTO(
      String type,
      String bucket,
      Optional<String> awsRegion,
      Optional<URI> endpointUri,
      Optional<String> awsAccessKeyId,
      Optional<EncryptedValue> awsSecretAccessKey,
      Optional<String> awsAssumeRoleArn,
      String outputPath) {
    this.type = type;
    this.bucket = bucket;
    this.awsRegion = awsRegion;
    this.endpointUri = endpointUri;
    this.awsAccessKeyId = awsAccessKeyId;
    this.awsSecretAccessKey = awsSecretAccessKey;
    this.awsAssumeRoleArn = awsAssumeRoleArn;
    this.outputPath = outputPath;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("bucket")
  @Override
  public String bucket() {
    return bucket;
  }

  @JsonProperty("aws_region")
  @Override
  public Optional<String> awsRegion() {
    return awsRegion;
  }

  @JsonProperty("endpoint_uri")
  @Override
  public Optional<URI> endpointUri() {
    return endpointUri;
  }

  @JsonProperty("aws_access_key_id")
  @Override
  public Optional<String> awsAccessKeyId() {
    return awsAccessKeyId;
  }

  @JsonProperty("aws_secret_access_key")
  @Override
  public Optional<EncryptedValue> awsSecretAccessKey() {
    return awsSecretAccessKey;
  }

  @JsonProperty("aws_assume_role_arn")
  @Override
  public Optional<String> awsAssumeRoleArn() {
    return awsAssumeRoleArn;
  }

  @JsonProperty("output_path")
  @Override
  public String outputPath() {
    return outputPath;
  }

  @Override
  public String toString() {
    return "S3BackendSettingsDTO{"
        + "type=" + type + ", "
        + "bucket=" + bucket + ", "
        + "awsRegion=" + awsRegion + ", "
        + "endpointUri=" + endpointUri + ", "
        + "awsAccessKeyId=" + awsAccessKeyId + ", "
        + "awsSecretAccessKey=" + awsSecretAccessKey + ", "
        + "awsAssumeRoleArn=" + awsAssumeRoleArn + ", "
        + "outputPath=" + outputPath
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // The check is against the abstract type, not this class, and the other side is read through
    // its accessors, so any S3BackendSettingsDTO implementation with the same eight values counts
    // as equal.
    if (o instanceof S3BackendSettingsDTO) {
      S3BackendSettingsDTO that = (S3BackendSettingsDTO) o;
      return this.type.equals(that.type())
          && this.bucket.equals(that.bucket())
          && this.awsRegion.equals(that.awsRegion())
          && this.endpointUri.equals(that.endpointUri())
          && this.awsAccessKeyId.equals(that.awsAccessKeyId())
          && this.awsSecretAccessKey.equals(that.awsSecretAccessKey())
          && this.awsAssumeRoleArn.equals(that.awsAssumeRoleArn())
          && this.outputPath.equals(that.outputPath());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starting from 1, each step multiplies by 1000003 and XORs in the next property's hash, so
    // the first step gives 1000003 ^ type.hashCode(). Products wrap on int overflow, and
    // reordering the steps changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= bucket.hashCode();
    h$ *= 1000003;
    h$ ^= awsRegion.hashCode();
    h$ *= 1000003;
    h$ ^= endpointUri.hashCode();
    h$ *= 1000003;
    h$ ^= awsAccessKeyId.hashCode();
    h$ *= 1000003;
    h$ ^= awsSecretAccessKey.hashCode();
    h$ *= 1000003;
    h$ ^= awsAssumeRoleArn.hashCode();
    h$ *= 1000003;
    h$ ^= outputPath.hashCode();
    return h$;
  }

  @Override
  public S3BackendSettingsDTO.Builder toBuilder() {
    // The new Builder starts with every property of this instance, so a caller can change one
    // setting and build a modified copy.
    return new AutoValue_S3BackendSettingsDTO.Builder(this);
  }

  static final class Builder extends S3BackendSettingsDTO.Builder {
    /**
     * Required properties stay null until set, which is what autoBuild checks for.
     */
    private @Nullable String type;
    private @Nullable String bucket;
    /**
     * Optional properties default to empty, so an optional property that is never set builds as
     * empty rather than null.
     */
    private Optional<String> awsRegion = Optional.empty();
    private Optional<URI> endpointUri = Optional.empty();
    private Optional<String> awsAccessKeyId = Optional.empty();
    private Optional<EncryptedValue> awsSecretAccessKey = Optional.empty();
    private Optional<String> awsAssumeRoleArn = Optional.empty();
    private @Nullable String outputPath;
    Builder() {
    }
    /**
     * This is the copy path used by toBuilder: it reads each property through the source's
     * accessors.
     */
    Builder(S3BackendSettingsDTO source) {
      this.type = source.type();
      this.bucket = source.bucket();
      this.awsRegion = source.awsRegion();
      this.endpointUri = source.endpointUri();
      this.awsAccessKeyId = source.awsAccessKeyId();
      this.awsSecretAccessKey = source.awsSecretAccessKey();
      this.awsAssumeRoleArn = source.awsAssumeRoleArn();
      this.outputPath = source.outputPath();
    }
    @Override
    public S3BackendSettingsDTO.Builder type(String type) {
      // Required setters fail at once with NullPointerException when given null, so a null never
      // reaches the missing-property check in autoBuild.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public S3BackendSettingsDTO.Builder bucket(String bucket) {
      if (bucket == null) {
        throw new NullPointerException("Null bucket");
      }
      this.bucket = bucket;
      return this;
    }
    @Override
    public S3BackendSettingsDTO.Builder awsRegion(@javax.annotation.Nullable String awsRegion) {
      // Nullable setters wrap the value with Optional.ofNullable, so passing null clears a
      // previously set value back to empty.
      this.awsRegion = Optional.ofNullable(awsRegion);
      return this;
    }

    @Override
    public Optional<String> awsRegion() {
      return awsRegion;
    }

    @Override
    public S3BackendSettingsDTO.Builder endpointUri(@javax.annotation.Nullable URI endpointUri) {
      this.endpointUri = Optional.ofNullable(endpointUri);
      return this;
    }

    @Override
    public Optional<URI> endpointUri() {
      return endpointUri;
    }

    @Override
    public S3BackendSettingsDTO.Builder awsAccessKeyId(@javax.annotation.Nullable String awsAccessKeyId) {
      this.awsAccessKeyId = Optional.ofNullable(awsAccessKeyId);
      return this;
    }

    @Override
    public Optional<String> awsAccessKeyId() {
      return awsAccessKeyId;
    }

    @Override
    public S3BackendSettingsDTO.Builder awsSecretAccessKey(@javax.annotation.Nullable EncryptedValue awsSecretAccessKey) {
      this.awsSecretAccessKey = Optional.ofNullable(awsSecretAccessKey);
      return this;
    }

    @Override
    public S3BackendSettingsDTO.Builder awsAssumeRoleArn(@javax.annotation.Nullable String awsAssumeRoleArn) {
      this.awsAssumeRoleArn = Optional.ofNullable(awsAssumeRoleArn);
      return this;
    }

    @Override
    public Optional<String> awsAssumeRoleArn() {
      return awsAssumeRoleArn;
    }

    @Override
    public S3BackendSettingsDTO.Builder outputPath(String outputPath) {
      if (outputPath == null) {
        throw new NullPointerException("Null outputPath");
      }
      this.outputPath = outputPath;
      return this;
    }

    @Override
    public S3BackendSettingsDTO autoBuild() {
      // Every missing required property is collected before the throw, so one failure reports all
      // of them at once.
      if (type == null
          || bucket == null
          || outputPath == null) {
        StringBuilder missing = new StringBuilder();
        if (type == null) {
          missing.append(" type");
        }
        if (bucket == null) {
          missing.append(" bucket");
        }
        if (outputPath == null) {
          missing.append(" outputPath");
        }
        // With type and outputPath unset, the message reads "Missing required properties: type
        // outputPath".
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_S3BackendSettingsDTO(
          type,
          bucket,
          awsRegion,
          endpointUri,
          awsAccessKeyId,
          awsSecretAccessKey,
          awsAssumeRoleArn,
          outputPath);
    }
  }

}
