/*
 * Holds S3 archive backend settings as an immutable value whose accessors carry JSON property
 * names, plus a builder that decides which settings are required. Callers chain setters on the
 * builder: the required strings reject null at once, while the optional ones turn null into an
 * empty Optional. autoBuild checks that every required property was set and then passes all nine
 * values to the private constructor. Instances compare and hash by all nine values, and toBuilder
 * starts a new builder preloaded from an existing instance.
 */
package org.zennoren.plugins.archive.backends.s3;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Instances are created only through the nested Builder, because the constructor is private and
 * autoBuild is the sole caller shown.
 */
final class AutoValue_S3BackendSettingsDTOV1 extends S3BackendSettingsDTOV1 {
  private final String type;
  private final String bucket;
  /**
   * The Optional fields hold Optional.empty() rather than null when a setting is absent, because
   * the builder starts them empty and wraps setter input with Optional.ofNullable.
   */
  private final Optional<String> awsRegion;
  private final Optional<URI> endpointUri;
  private final Optional<String> awsAccessKeyId;
  private final Optional<String> awsSecretAccessKey;
  private final Optional<String> awsAssumeRoleArn;
  private final String outputPath;
  private final String spoolDirectory;

  /**
   * No null checks happen here; autoBuild has already rejected unset required fields, and the
   * builder never holds a null Optional.
   */
  private AutoValue_S3BackendSettingsDTOV1(
      String type,
      String bucket,
      Optional<String> awsRegion,
      Optional<URI> endpointUri,
      Optional<String> awsAccessKeyId,
      Optional<String> awsSecretAccessKey,
      Optional<String> awsAssumeRoleArn,
      String outputPath,
      String spoolDirectory) {
    this.type = type;
    this.bucket = bucket;
    this.awsRegion = awsRegion;
    this.endpointUri = endpointUri;
    this.awsAccessKeyId = awsAccessKeyId;
    this.awsSecretAccessKey = awsSecretAccessKey;
    this.awsAssumeRoleArn = awsAssumeRoleArn;
    this.outputPath = outputPath;
    this.spoolDirectory = spoolDirectory;
  }

  /**
   * The JsonProperty names give the snake_case keys used when this value is written as JSON, for
   * example aws_region for awsRegion.
   */
  @JsonProperty(value = "type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty(value = "bucket")
  @Override
  public String bucket() {
    return bucket;
  }

  /**
   * The AWS region code, e.g. {@code "eu-west-1"}.
   *
   * @return AWS region code if present
   */
  @JsonProperty(value = "aws_region")
  @Override
  public Optional<String> awsRegion() {
    return awsRegion;
  }

  /**
   * The endpoint URI of the S3 service.
   *
   * @return S3 endpoint URI if present
   */
  @JsonProperty(value = "endpoint_uri")
  @Override
  public Optional<URI> endpointUri() {
    return endpointUri;
  }

  /**
   * The AWS access key ID to use for authentication with the S3 service.
   *
   * @return AWS access key ID if present
   */
  @JsonProperty(value = "aws_access_key_id")
  @Override
  public Optional<String> awsAccessKeyId() {
    return awsAccessKeyId;
  }

  /**
   * The AWS secret access key to use for authentication with the S3 service.
   *
   * @return AWS secret access key if present
   */
  @JsonProperty(value = "aws_secret_access_key")
  @Override
  public Optional<String> awsSecretAccessKey() {
    return awsSecretAccessKey;
  }

  /**
   * The Amazon Resource Name (ARN) of an AWS IAM role to assume for authenticating.
   *
   * @return arn of the IAM role (optional).
   */
  @JsonProperty(value = "aws_assume_role_arn")
  @Override
  public Optional<String> awsAssumeRoleArn() {
    return awsAssumeRoleArn;
  }

  /**
   * The path inside the S3 bucket to put the finished archives in.
   */
  @JsonProperty(value = "output_path")
  @Override
  public String outputPath() {
    return outputPath;
  }

  /**
   * The local path where archive files will be written before uploading to S3.
   */
  @JsonProperty(value = "spool_directory")
  @Override
  public String spoolDirectory() {
    return spoolDirectory;
  }

  @Override
  public String toString() {
    return "S3BackendSettingsDTOV1{"
        + "type=" + type
        + ", bucket=" + bucket
        + ", awsRegion=" + awsRegion
        + ", endpointUri=" + endpointUri
        + ", awsAccessKeyId=" + awsAccessKeyId
        + ", awsSecretAccessKey=" + awsSecretAccessKey
        + ", awsAssumeRoleArn=" + awsAssumeRoleArn
        + ", outputPath=" + outputPath
        + ", spoolDirectory=" + spoolDirectory
        + "}";
  }

  /**
   * Equality is by value across all nine properties, so two separately built settings with
   * identical contents are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The check accepts any S3BackendSettingsDTOV1, not just this class, and reads the other side
    // through its accessors.
    if (o instanceof S3BackendSettingsDTOV1) {
      S3BackendSettingsDTOV1 that = (S3BackendSettingsDTOV1) o;
      // Calling equals on this side's fields is safe without null guards, since construction
      // through the builder keeps every field non-null.
      return this.type.equals(that.type())
          && this.bucket.equals(that.bucket())
          && this.awsRegion.equals(that.awsRegion())
          && this.endpointUri.equals(that.endpointUri())
          && this.awsAccessKeyId.equals(that.awsAccessKeyId())
          && this.awsSecretAccessKey.equals(that.awsSecretAccessKey())
          && this.awsAssumeRoleArn.equals(that.awsAssumeRoleArn())
          && this.outputPath.equals(that.outputPath())
          && this.spoolDirectory.equals(that.spoolDirectory());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash folds in each field in declaration order: multiply by 1000003, then XOR the field's
    // hash, with int overflow wrapping silently.
    int h$ = 1;
    // For example, after the first two steps h$ equals 1000003 XOR type.hashCode(), so a type hash
    // of 0 leaves 1000003 before bucket is mixed in.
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
    h$ *= 1000003;
    h$ ^= spoolDirectory.hashCode();
    return h$;
  }

  /**
   * The returned builder is a separate object, so setters called on it never change this instance;
   * build again to get a modified copy.
   */
  @Override
  public S3BackendSettingsDTOV1.Builder toBuilder() {
    return new AutoValue_S3BackendSettingsDTOV1.Builder(this);
  }

  /**
   * One builder instance can be reused, because autoBuild reads its fields without clearing them.
   */
  static final class Builder extends S3BackendSettingsDTOV1.Builder {
    private String type;
    private String bucket;
    /**
     * Optional settings start empty, so a builder that never calls awsRegion produces a value with
     * Optional.empty() for it.
     */
    private Optional<String> awsRegion = Optional.empty();
    private Optional<URI> endpointUri = Optional.empty();
    private Optional<String> awsAccessKeyId = Optional.empty();
    private Optional<String> awsSecretAccessKey = Optional.empty();
    private Optional<String> awsAssumeRoleArn = Optional.empty();
    private String outputPath;
    private String spoolDirectory;
    Builder() {
    }
    /**
     * Copies every property from an existing value, including the Optional objects themselves,
     * which is how toBuilder preloads the builder.
     */
    private Builder(S3BackendSettingsDTOV1 source) {
      this.type = source.type();
      this.bucket = source.bucket();
      this.awsRegion = source.awsRegion();
      this.endpointUri = source.endpointUri();
      this.awsAccessKeyId = source.awsAccessKeyId();
      this.awsSecretAccessKey = source.awsSecretAccessKey();
      this.awsAssumeRoleArn = source.awsAssumeRoleArn();
      this.outputPath = source.outputPath();
      this.spoolDirectory = source.spoolDirectory();
    }
    /**
     * Null is rejected here rather than in autoBuild, so a null seen by autoBuild can only mean
     * the setter was never called.
     */
    @Override
    public S3BackendSettingsDTOV1.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public S3BackendSettingsDTOV1.Builder bucket(String bucket) {
      if (bucket == null) {
        throw new NullPointerException("Null bucket");
      }
      this.bucket = bucket;
      return this;
    }
    /**
     * Passing null clears a previously set region back to Optional.empty() instead of failing.
     */
    @Override
    public S3BackendSettingsDTOV1.Builder awsRegion(@Nullable String awsRegion) {
      this.awsRegion = Optional.ofNullable(awsRegion);
      return this;
    }
    /**
     * Lets code working with the builder read the current region before building, for example to
     * fill in a default.
     */
    @Override
    public Optional<String> awsRegion() {
      return this.awsRegion;
    }
    @Override
    public S3BackendSettingsDTOV1.Builder endpointUri(@Nullable URI endpointUri) {
      this.endpointUri = Optional.ofNullable(endpointUri);
      return this;
    }
    @Override
    public S3BackendSettingsDTOV1.Builder awsAccessKeyId(@Nullable String awsAccessKeyId) {
      this.awsAccessKeyId = Optional.ofNullable(awsAccessKeyId);
      return this;
    }
    @Override
    public Optional<String> awsAccessKeyId() {
      return this.awsAccessKeyId;
    }
    @Override
    public S3BackendSettingsDTOV1.Builder awsSecretAccessKey(@Nullable String awsSecretAccessKey) {
      this.awsSecretAccessKey = Optional.ofNullable(awsSecretAccessKey);
      return this;
    }
    @Override
    public Optional<String> awsSecretAccessKey() {
      return this.awsSecretAccessKey;
    }
    @Override
    public S3BackendSettingsDTOV1.Builder awsAssumeRoleArn(@Nullable String awsAssumeRoleArn) {
      this.awsAssumeRoleArn = Optional.ofNullable(awsAssumeRoleArn);
      return this;
    }
    @Override
    public Optional<String> awsAssumeRoleArn() {
      return this.awsAssumeRoleArn;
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
    /**
     * Reports every missing required property at once instead of stopping at the first one.
     */
    @Override
    public S3BackendSettingsDTOV1 autoBuild() {
      // Each unset property appends a space and its name; with bucket and spoolDirectory unset,
      // the message reads "Missing required properties: bucket spoolDirectory".
      String missing = "";
      if (this.type == null) {
        missing += " type";
      }
      if (this.bucket == null) {
        missing += " bucket";
      }
      if (this.outputPath == null) {
        missing += " outputPath";
      }
      if (this.spoolDirectory == null) {
        missing += " spoolDirectory";
      }
      // Nothing was appended only when all four required properties were set, so the value can be
      // built.
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The argument order must match the constructor's parameter order exactly, since several
      // neighbouring parameters share the type String or Optional<String>.
      return new AutoValue_S3BackendSettingsDTOV1(
          this.type,
          this.bucket,
          this.awsRegion,
          this.endpointUri,
          this.awsAccessKeyId,
          this.awsSecretAccessKey,
          this.awsAssumeRoleArn,
          this.outputPath,
          this.spoolDirectory);
    }
  }

}
