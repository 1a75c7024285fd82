/*
 * Concrete immutable implementation of the GCS backend settings and its builder. Fields are set
 * once in the private constructor, which only autoBuild calls after checking that the four
 * required strings are present; the two optional fields default to Optional.empty. Accessors carry
 * the snake_case JSON property names. equals, hashCode and toString cover all six fields, and
 * toBuilder copies an instance back into a builder so a changed copy can be built.
 */
package org.zennoren.plugins.archive.backends.gcs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_GcsBackendSettingsDTOV1 extends GcsBackendSettingsDTOV1 {

  private final String type;

  private final String outputPath;

  private final String spoolDirectory;

  /**
   * Never null: the builder starts it as Optional.empty and its setter wraps null with
   * Optional.ofNullable; the same holds for projectId.
   */
  private final Optional<URI> endpointUri;

  private final Optional<String> projectId;

  private final String bucket;

  private AutoValue_GcsBackendSettingsDTOV1(
      String type,
      String outputPath,
      String spoolDirectory,
      Optional<URI> endpointUri,
      Optional<String> projectId,
      String bucket) {
    this.type = type;
    this.outputPath = outputPath;
    this.spoolDirectory = spoolDirectory;
    this.endpointUri = endpointUri;
    this.projectId = projectId;
    this.bucket = bucket;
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

  @JsonProperty("project_id")
  @Override
  public Optional<String> projectId() {
    return projectId;
  }

  @JsonProperty("bucket")
  @Override
  public String bucket() {
    return bucket;
  }

  @Override
  public String toString() {
    return "GcsBackendSettingsDTOV1{"
        + "type=" + type
        + ", outputPath=" + outputPath
        + ", spoolDirectory=" + spoolDirectory
        + ", endpointUri=" + endpointUri
        + ", projectId=" + projectId
        + ", bucket=" + bucket
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any GcsBackendSettingsDTOV1, not only this class, and compares through the other
    // object's accessors; fields are dereferenced without null checks because autoBuild rejects
    // null required values and the optional ones are never null.
    if (o instanceof GcsBackendSettingsDTOV1) {
      GcsBackendSettingsDTOV1 that = (GcsBackendSettingsDTOV1) o;
      return this.type.equals(that.type())
          && this.outputPath.equals(that.outputPath())
          && this.spoolDirectory.equals(that.spoolDirectory())
          && this.endpointUri.equals(that.endpointUri())
          && this.projectId.equals(that.projectId())
          && this.bucket.equals(that.bucket());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds each field into the hash in declaration order by multiplying by 1000003 and XORing the
    // field's hash, with int overflow wrapping; for two fields a and b the result is (((1 *
    // 1000003) ^ a) * 1000003) ^ b, so field order affects the value.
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
    h$ ^= projectId.hashCode();
    h$ *= 1000003;
    h$ ^= bucket.hashCode();
    return h$;
  }

  @Override
  public GcsBackendSettingsDTOV1.Builder toBuilder() {
    return new AutoValue_GcsBackendSettingsDTOV1.Builder(this);
  }

  /**
   * Mutable builder that keeps required fields nullable until autoBuild; the optional fields start
   * empty, so an unset endpoint or project id builds as Optional.empty.
   */
  static final class Builder extends GcsBackendSettingsDTOV1.Builder {
    private @Nullable String type;

    private @Nullable String outputPath;

    private @Nullable String spoolDirectory;

    private Optional<URI> endpointUri = Optional.empty();

    private Optional<String> projectId = Optional.empty();

    private @Nullable String bucket;

    Builder() {
    }

    /**
     * Copies every field from an existing instance, which is how toBuilder lets callers change one
     * setting and rebuild.
     */
    Builder(GcsBackendSettingsDTOV1 source) {
      this.type = source.type();
      this.outputPath = source.outputPath();
      this.spoolDirectory = source.spoolDirectory();
      this.endpointUri = source.endpointUri();
      this.projectId = source.projectId();
      this.bucket = source.bucket();
    }

    @Override
    public GcsBackendSettingsDTOV1.Builder type(String type) {
      // Required setters reject null at once with a NullPointerException naming the property,
      // rather than leaving the failure to autoBuild.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }

    @Override
    public GcsBackendSettingsDTOV1.Builder outputPath(String outputPath) {
      if (outputPath == null) {
        throw new NullPointerException("Null outputPath");
      }
      this.outputPath = outputPath;
      return this;
    }

    @Override
    public GcsBackendSettingsDTOV1.Builder spoolDirectory(String spoolDirectory) {
      if (spoolDirectory == null) {
        throw new NullPointerException("Null spoolDirectory");
      }
      this.spoolDirectory = spoolDirectory;
      return this;
    }

    @Override
    public GcsBackendSettingsDTOV1.Builder endpointUri(@javax.annotation.Nullable URI endpointUri) {
      // Nullable setters store absence as Optional.empty instead of rejecting null, which build()
      // in the abstract class relies on when it clears an endpoint.
      this.endpointUri = Optional.ofNullable(endpointUri);
      return this;
    }

    @Override
    public Optional<URI> endpointUri() {
      return endpointUri;
    }

    @Override
    public GcsBackendSettingsDTOV1.Builder projectId(@javax.annotation.Nullable String projectId) {
      this.projectId = Optional.ofNullable(projectId);
      return this;
    }

    @Override
    public Optional<String> projectId() {
      return projectId;
    }

    @Override
    public GcsBackendSettingsDTOV1.Builder bucket(String bucket) {
      if (bucket == null) {
        throw new NullPointerException("Null bucket");
      }
      this.bucket = bucket;
      return this;
    }

    @Override
    public GcsBackendSettingsDTOV1 autoBuild() {
      // Collects every missing required property before failing, so one exception reports them
      // all; a builder with only outputPath and spoolDirectory set throws IllegalStateException
      // with the message Missing required properties: type bucket.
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
      return new AutoValue_GcsBackendSettingsDTOV1(
          this.type,
          this.outputPath,
          this.spoolDirectory,
          this.endpointUri,
          this.projectId,
          this.bucket);
    }
  }

}
