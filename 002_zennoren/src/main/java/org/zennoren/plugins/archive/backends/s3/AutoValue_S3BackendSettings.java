/*
 * Holds one immutable set of S3 archive backend settings: the bucket, the output path, the spool
 * directory, and optional region, credentials, role and endpoint, each read through a JSON-named
 * accessor. The nested Builder collects values through chained setters and checks them in build(),
 * which is the only place that calls the private constructor. toBuilder() starts a Builder
 * preloaded from an existing instance, so copies with a few changed fields are made by editing
 * that Builder and building again. Equality and hashing cover all eight fields.
 */
package org.zennoren.plugins.archive.backends.s3;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_S3BackendSettings extends S3BackendSettings {

  private final String bucket;

  private final Optional<String> awsRegion;

  private final Optional<String> awsAccessKeyId;

  private final Optional<String> awsSecretAccessKey;

  private final Optional<String> awsAssumeRoleArn;

  private final Optional<URI> endpointUri;

  private final String outputPath;

  private final String spoolDirectory;

  /**
   * The constructor stores its arguments without checks. It relies on build() having rejected null
   * required values and on the Builder never holding a null Optional.
   */
  private AutoValue_S3BackendSettings(
      String bucket,
      Optional<String> awsRegion,
      Optional<String> awsAccessKeyId,
      Optional<String> awsSecretAccessKey,
      Optional<String> awsAssumeRoleArn,
      Optional<URI> endpointUri,
      String outputPath,
      String spoolDirectory) {
    this.bucket = bucket;
    this.awsRegion = awsRegion;
    this.awsAccessKeyId = awsAccessKeyId;
    this.awsSecretAccessKey = awsSecretAccessKey;
    this.awsAssumeRoleArn = awsAssumeRoleArn;
    this.endpointUri = endpointUri;
    this.outputPath = outputPath;
    this.spoolDirectory = spoolDirectory;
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
  public Optional<String> awsSecretAccessKey() {
    return awsSecretAccessKey;
  }

  @Override
  @JsonProperty("aws_assume_role_arn")
  public Optional<String> awsAssumeRoleArn() {
    return awsAssumeRoleArn;
  }

  @Override
  @JsonProperty("endpoint_uri")
  public Optional<URI> endpointUri() {
    return endpointUri;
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

  /**
   * The output starts with the base type name and lists every field in declaration order. Optional
   * fields print in Optional's own form rather than as bare values.
   */
  @Override
  public String toString() {
    return "S3BackendSettings{"
        + "bucket=" + bucket + ", "
        + "awsRegion=" + awsRegion + ", "
        + "awsAccessKeyId=" + awsAccessKeyId + ", "
        + "awsSecretAccessKey=" + awsSecretAccessKey + ", "
        + "awsAssumeRoleArn=" + awsAssumeRoleArn + ", "
        + "endpointUri=" + endpointUri + ", "
        + "outputPath=" + outputPath + ", "
        + "spoolDirectory=" + spoolDirectory
        + "}";
  }

  /**
   * Any S3BackendSettings can be equal to this one, not only this class. Fields are read through
   * the other object's accessors, so another subclass with the same eight values compares equal.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof S3BackendSettings) {
      S3BackendSettings that = (S3BackendSettings) o;
      // The fields are compared in declaration order and the check stops at the first mismatch.
      // None of them is null, so calling equals on them directly cannot throw.
      return this.bucket.equals(that.bucket())
          && this.awsRegion.equals(that.awsRegion())
          && this.awsAccessKeyId.equals(that.awsAccessKeyId())
          && this.awsSecretAccessKey.equals(that.awsSecretAccessKey())
          && this.awsAssumeRoleArn.equals(that.awsAssumeRoleArn())
          && this.endpointUri.equals(that.endpointUri())
          && this.outputPath.equals(that.outputPath())
          && this.spoolDirectory.equals(that.spoolDirectory());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies the running value by 1000003 and then XORs in the next field's hash, in
    // the same order as equals. For example, h$ becomes 1000003 before the bucket hash is XORed
    // in. An empty Optional contributes 0, so unset optional fields only affect the result through
    // the multiplications.
    int h$ = 1;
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
    h$ *= 1000003;
    h$ ^= this.endpointUri.hashCode();
    h$ *= 1000003;
    h$ ^= this.outputPath.hashCode();
    h$ *= 1000003;
    h$ ^= this.spoolDirectory.hashCode();
    return h$;
  }

  @Override
  public S3BackendSettings.Builder toBuilder() {
    // Gives a Builder with every field copied from this instance. build() then returns a new
    // object, and this one is left unchanged.
    return new AutoValue_S3BackendSettings.Builder(this);
  }

  /**
   * The required String fields stay null until they are set, which is how build() detects them as
   * missing. The Optional fields start empty, so omitting them is allowed.
   */
  static final class Builder extends S3BackendSettings.Builder {
    private @Nullable String bucket;
    private Optional<String> awsRegion = Optional.empty();
    private Optional<String> awsAccessKeyId = Optional.empty();
    private Optional<String> awsSecretAccessKey = Optional.empty();
    private Optional<String> awsAssumeRoleArn = Optional.empty();
    private Optional<URI> endpointUri = Optional.empty();
    private @Nullable String outputPath;
    private @Nullable String spoolDirectory;
    Builder() {
    }
    /**
     * Copies values through the source's accessors, so any S3BackendSettings implementation can
     * seed a Builder. All three required fields are then already set.
     */
    Builder(S3BackendSettings source) {
      this.bucket = source.bucket();
      this.awsRegion = source.awsRegion();
      this.awsAccessKeyId = source.awsAccessKeyId();
      this.awsSecretAccessKey = source.awsSecretAccessKey();
      this.awsAssumeRoleArn = source.awsAssumeRoleArn();
      this.endpointUri = source.endpointUri();
      this.outputPath = source.outputPath();
      this.spoolDirectory = source.spoolDirectory();
    }
    @Override
    public S3BackendSettings.Builder bucket(String bucket) {
      // Required setters fail at once on null rather than leaving the value for build() to report
      // later.
      if (bucket == null) {
        throw new NullPointerException("Null bucket");
      }
      this.bucket = bucket;
      return this;
    }
    @Override
    public S3BackendSettings.Builder awsRegion(@javax.annotation.Nullable String awsRegion) {
      // The optional setters accept null and store it as an empty Optional. Passing null therefore
      // clears a value that was set earlier.
      this.awsRegion = Optional.ofNullable(awsRegion);
      return this;
    }
    @Override
    public S3BackendSettings.Builder awsAccessKeyId(@javax.annotation.Nullable String awsAccessKeyId) {
      this.awsAccessKeyId = Optional.ofNullable(awsAccessKeyId);
      return this;
    }
    @Override
    public S3BackendSettings.Builder awsSecretAccessKey(@javax.annotation.Nullable String awsSecretAccessKey) {
      this.awsSecretAccessKey = Optional.ofNullable(awsSecretAccessKey);
      return this;
    }
    @Override
    public S3BackendSettings.Builder awsAssumeRoleArn(@javax.annotation.Nullable String awsAssumeRoleArn) {
      this.awsAssumeRoleArn = Optional.ofNullable(awsAssumeRoleArn);
      return this;
    }
    @Override
    public S3BackendSettings.Builder endpointUri(@javax.annotation.Nullable URI endpointUri) {
      this.endpointUri = Optional.ofNullable(endpointUri);
      return this;
    }
    @Override
    public S3BackendSettings.Builder outputPath(String outputPath) {
      if (outputPath == null) {
        throw new NullPointerException("Null outputPath");
      }
      this.outputPath = outputPath;
      return this;
    }
    @Override
    public S3BackendSettings.Builder spoolDirectory(String spoolDirectory) {
      if (spoolDirectory == null) {
        throw new NullPointerException("Null spoolDirectory");
      }
      this.spoolDirectory = spoolDirectory;
      return this;
    }
    @Override
    public S3BackendSettings build() {
      // The object is only built when all three required values are present. Otherwise, every
      // missing name is gathered before throwing, so one error reports all of them.
      if (this.bucket == null
          || this.outputPath == null
          || this.spoolDirectory == null) {
        StringBuilder missing = new StringBuilder();
        if (this.bucket == null) {
          missing.append(" bucket");
        }
        if (this.outputPath == null) {
          missing.append(" outputPath");
        }
        if (this.spoolDirectory == null) {
          missing.append(" spoolDirectory");
        }
        // With bucket and spoolDirectory unset, the message reads "Missing required properties:
        // bucket spoolDirectory". Each name adds its own leading space.
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_S3BackendSettings(
          this.bucket,
          this.awsRegion,
          this.awsAccessKeyId,
          this.awsSecretAccessKey,
          this.awsAssumeRoleArn,
          this.endpointUri,
          this.outputPath,
          this.spoolDirectory);
    }
  }

}
