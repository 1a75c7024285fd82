/*
 * Holds one immutable, versioned record of S3 backend settings with a type tag. Unlike the plain
 * settings, the secret access key is kept as an EncryptedValue rather than a String. Accessors
 * carry JSON property names, and equals and hashCode cover all nine fields. The nested Builder
 * gathers values and validates them in autoBuild(). Its readable getters for endpoint, region,
 * access key id and role ARN let code holding the Builder inspect those pending optional values
 * before building.
 */
package org.zennoren.plugins.archive.backends.s3;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Optional;

import org.graylog2.security.encryption.EncryptedValue;
import org.jspecify.annotations.Nullable;

final class AutoValue_S3BackendSettingsDTOV1 extends S3BackendSettingsDTOV1 {

  private final String type;

  private final String outputPath;

  private final String spoolDirectory;

  private final Optional<URI> endpointUri;

  private final String bucket;

  private final Optional<String> awsRegion;

  private final Optional<String> awsAccessKeyId;

  /**
   * The secret is stored in encrypted form, so this record never holds the plain key text.
   */
  private final Optional<EncryptedValue> awsSecretAccessKey;

  private final Optional<String> awsAssumeRoleArn;

  /**
   * Field order here differs from the plain settings type: type, then the paths, then the
   * endpoint, then the bucket and credentials. Callers must pass arguments in this exact order.
   */
  private AutoValue_S3BackendSettingsDTOV1(
      String type,
      String outputPath,
      String spoolDirectory,
      Optional<URI> endpointUri,
      String bucket,
      Optional<String> awsRegion,
      Optional<String> awsAccessKeyId,
      Optional<EncryptedValue> awsSecretAccessKey,
      Optional<String> awsAssumeRoleArn) {
    this.type = type;
    this.outputPath = outputPath;
    this.spoolDirectory = spoolDirectory;
    this.endpointUri = endpointUri;
    this.bucket = bucket;
    this.awsRegion = awsRegion;
    this.awsAccessKeyId = awsAccessKeyId;
    this.awsSecretAccessKey = awsSecretAccessKey;
    this.awsAssumeRoleArn = awsAssumeRoleArn;
  }

  @Override
  @JsonProperty("type")
  public String type() {
    return type;
  }

  @Override
  @JsonProperty("output_path")
  public String outputPath() {
    return outputPath;
  }

  @Override
  @JsonProperty("spool_directory")
  public String spoolDirectory() {
    return spoolDirectory;
  }

  @Override
  @JsonProperty("endpoint_uri")
  public Optional<URI> endpointUri() {
    return endpointUri;
  }

  @Override
  @JsonProperty("bucket")
  public String bucket() {
    return bucket;
  }

  @Override
  @JsonProperty("aws_region")
  public Optional<String> awsRegion() {
    return awsRegion;
  }

  @Override
  @JsonProperty("aws_access_key_id")
  public Optional<String> awsAccessKeyId() {
    return awsAccessKeyId;
  }

  @Override
  @JsonProperty("aws_secret_access_key")
  public Optional<EncryptedValue> awsSecretAccessKey() {
    return awsSecretAccessKey;
  }

  @Override
  @JsonProperty("aws_assume_role_arn")
  public Optional<String> awsAssumeRoleArn() {
    return awsAssumeRoleArn;
  }

  @Override
  public String toString() {
    // All nine fields appear in constructor order, with the Optional fields shown in Optional's
    // own printed form.
    return "S3BackendSettingsDTOV1{"
        + "type=" + type + ", "
        + "outputPath=" + outputPath + ", "
        + "spoolDirectory=" + spoolDirectory + ", "
        + "endpointUri=" + endpointUri + ", "
        + "bucket=" + bucket + ", "
        + "awsRegion=" + awsRegion + ", "
        + "awsAccessKeyId=" + awsAccessKeyId + ", "
        + "awsSecretAccessKey=" + awsSecretAccessKey + ", "
        + "awsAssumeRoleArn=" + awsAssumeRoleArn
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Any S3BackendSettingsDTOV1 implementation with equal values matches, because the other side
    // is read only through its accessors.
    if (o instanceof S3BackendSettingsDTOV1) {
      S3BackendSettingsDTOV1 that = (S3BackendSettingsDTOV1) o;
      return this.type.equals(that.type())
          && this.outputPath.equals(that.outputPath())
          && this.spoolDirectory.equals(that.spoolDirectory())
          && this.endpointUri.equals(that.endpointUri())
          && this.bucket.equals(that.bucket())
          && this.awsRegion.equals(that.awsRegion())
          && this.awsAccessKeyId.equals(that.awsAccessKeyId())
          && this.awsSecretAccessKey.equals(that.awsSecretAccessKey())
          && this.awsAssumeRoleArn.equals(that.awsAssumeRoleArn());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // This uses the same multiply-by-1000003-then-XOR chain as equals' field order. Two records
    // that are equal always produce the same hash, and an empty Optional adds 0 at its step.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.outputPath.hashCode();
    h$ *= 1000003;
    h$ ^= this.spoolDirectory.hashCode();
    h$ *= 1000003;
    h$ ^= this.endpointUri.hashCode();
    h$ *= 1000003;
    h$ ^= this.bucket.hashCode();
    h$ *= 1000003;
    h$ ^= this.awsRegion.hashCode();
    h$ *= 1000003;
    h$ ^= this.awsAccessKeyId.hashCode();
    h$ *= 1000003;
    h$ ^= this.awsSecretAccessKey.hashCode();
    h$ *= 1000003;
    h$ ^= this.awsAssumeRoleArn.hashCode();
    return h$;
  }

  @Override
  public S3BackendSettingsDTOV1.Builder toBuilder() {
    // Returns a Builder preloaded with all nine values, so autoBuild() can succeed right away. It
    // can also create a changed copy while this record stays as it is.
    return new AutoValue_S3BackendSettingsDTOV1.Builder(this);
  }

  /**
   * The type, outputPath, spoolDirectory and bucket fields start as null and must be set before
   * autoBuild(). The five Optional fields default to empty.
   */
  static final class Builder extends S3BackendSettingsDTOV1.Builder {
    private @Nullable String type;
    private @Nullable String outputPath;
    private @Nullable String spoolDirectory;
    private Optional<URI> endpointUri = Optional.empty();
    private @Nullable String bucket;
    private Optional<String> awsRegion = Optional.empty();
    private Optional<String> awsAccessKeyId = Optional.empty();
    private Optional<EncryptedValue> awsSecretAccessKey = Optional.empty();
    private Optional<String> awsAssumeRoleArn = Optional.empty();
    Builder() {
    }
    Builder(S3BackendSettingsDTOV1 source) {
      this.type = source.type();
      this.outputPath = source.outputPath();
      this.spoolDirectory = source.spoolDirectory();
      this.endpointUri = source.endpointUri();
      this.bucket = source.bucket();
      this.awsRegion = source.awsRegion();
      this.awsAccessKeyId = source.awsAccessKeyId();
      this.awsSecretAccessKey = source.awsSecretAccessKey();
      this.awsAssumeRoleArn = source.awsAssumeRoleArn();
    }
    @Override
    public S3BackendSettingsDTOV1.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public S3BackendSettingsDTOV1.Builder outputPath(String outputPath) {
      if (outputPath == null) {
        throw new NullPointerException("Null outputPath");
      }
      this.outputPath = outputPath;
      return this;
    }
    @Override
    public S3BackendSettingsDTOV1.Builder spoolDirectory(String spoolDirectory) {
      if (spoolDirectory == null) {
        throw new NullPointerException("Null spoolDirectory");
      }
      this.spoolDirectory = spoolDirectory;
      return this;
    }
    @Override
    public S3BackendSettingsDTOV1.Builder endpointUri(@javax.annotation.Nullable URI endpointUri) {
      this.endpointUri = Optional.ofNullable(endpointUri);
      return this;
    }
    /**
     * Exposes the pending endpoint before building. It returns empty, never null, when nothing was
     * set.
     */
    @Override
    public Optional<URI> endpointUri() {
      return this.endpointUri;
    }
    @Override
    public S3BackendSettingsDTOV1.Builder bucket(String bucket) {
      if (bucket == null) {
        throw new NullPointerException("Null bucket");
      }
      this.bucket = bucket;
      return this;
    }
    @Override
    public S3BackendSettingsDTOV1.Builder awsRegion(@javax.annotation.Nullable String awsRegion) {
      this.awsRegion = Optional.ofNullable(awsRegion);
      return this;
    }
    @Override
    public Optional<String> awsRegion() {
      return this.awsRegion;
    }
    @Override
    public S3BackendSettingsDTOV1.Builder awsAccessKeyId(@javax.annotation.Nullable String awsAccessKeyId) {
      this.awsAccessKeyId = Optional.ofNullable(awsAccessKeyId);
      return this;
    }
    @Override
    public Optional<String> awsAccessKeyId() {
      return this.awsAccessKeyId;
    }
    /**
     * The secret setter takes an already encrypted value. Unlike the other optional fields, the
     * Builder has no getter for it.
     */
    @Override
    public S3BackendSettingsDTOV1.Builder awsSecretAccessKey(@javax.annotation.Nullable EncryptedValue awsSecretAccessKey) {
      this.awsSecretAccessKey = Optional.ofNullable(awsSecretAccessKey);
      return this;
    }
    @Override
    public S3BackendSettingsDTOV1.Builder awsAssumeRoleArn(@javax.annotation.Nullable String awsAssumeRoleArn) {
      this.awsAssumeRoleArn = Optional.ofNullable(awsAssumeRoleArn);
      return this;
    }
    @Override
    public Optional<String> awsAssumeRoleArn() {
      return this.awsAssumeRoleArn;
    }
    @Override
    public S3BackendSettingsDTOV1 autoBuild() {
      // Required fields are checked in the order type, outputPath, spoolDirectory, bucket. That
      // same order appears in the error text, for example " type bucket" when only those two are
      // unset.
      if (this.type == null
          || this.outputPath == null
          || this.spoolDirectory == null
          || this.bucket == null) {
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
        if (this.bucket == null) {
          missing.append(" bucket");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_S3BackendSettingsDTOV1(
          this.type,
          this.outputPath,
          this.spoolDirectory,
          this.endpointUri,
          this.bucket,
          this.awsRegion,
          this.awsAccessKeyId,
          this.awsSecretAccessKey,
          this.awsAssumeRoleArn);
    }
  }

}
