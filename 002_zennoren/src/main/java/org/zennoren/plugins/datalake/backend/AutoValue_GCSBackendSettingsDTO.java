/*
 * Holds immutable Google Cloud Storage settings: a type, a bucket, an output path, an optional
 * endpoint URI and an optional project id, mapped to Jackson names such as endpoint_uri and
 * project_id. The nested Builder requires type, bucket and outputPath and keeps the two optional
 * values as Optionals that default to empty. autoBuild checks the three required values before
 * calling the private constructor. The builder also exposes getters for the two optional values,
 * so they can be read before building, and toBuilder copies an instance back into a builder.
 */
package org.zennoren.plugins.datalake.backend;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_GCSBackendSettingsDTO extends GCSBackendSettingsDTO {

  private final String type;

  private final String bucket;

  private final String outputPath;

  /**
   * Never null in a built instance, because the Builder starts both optional fields as empty and
   * wraps null arguments as empty.
   */
  private final Optional<URI> endpointUri;

  private final Optional<String> projectId;

  private AutoValue_GCSBackendSettingsDTO(
      String type,
      String bucket,
      String outputPath,
      Optional<URI> endpointUri,
      Optional<String> projectId) {
    this.type = type;
    this.bucket = bucket;
    this.outputPath = outputPath;
    this.endpointUri = endpointUri;
    this.projectId = projectId;
  }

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

  @JsonProperty(value = "output_path")
  @Override
  public String outputPath() {
    return outputPath;
  }

  @JsonProperty(value = "endpoint_uri")
  @Override
  public Optional<URI> endpointUri() {
    return endpointUri;
  }

  @JsonProperty(value = "project_id")
  @Override
  public Optional<String> projectId() {
    return projectId;
  }

  @Override
  public String toString() {
    return "GCSBackendSettingsDTO{"
        + "type=" + type + ", "
        + "bucket=" + bucket + ", "
        + "outputPath=" + outputPath + ", "
        + "endpointUri=" + endpointUri + ", "
        + "projectId=" + projectId
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares with any GCSBackendSettingsDTO through its accessors. Two empty Optionals are
    // equal, so settings with no endpoint or project id on either side still match.
    if (o instanceof GCSBackendSettingsDTO) {
      GCSBackendSettingsDTO that = (GCSBackendSettingsDTO) o;
      return this.type.equals(that.type())
          && this.bucket.equals(that.bucket())
          && this.outputPath.equals(that.outputPath())
          && this.endpointUri.equals(that.endpointUri())
          && this.projectId.equals(that.projectId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.bucket.hashCode();
    h$ *= 1000003;
    h$ ^= this.outputPath.hashCode();
    h$ *= 1000003;
    // An empty Optional hashes to 0, so an unset endpoint still adds a stable term.
    h$ ^= this.endpointUri.hashCode();
    h$ *= 1000003;
    h$ ^= this.projectId.hashCode();
    return h$;
  }

  @Override
  public GCSBackendSettingsDTO.Builder toBuilder() {
    return new AutoValue_GCSBackendSettingsDTO.Builder(this);
  }

  static final class Builder extends GCSBackendSettingsDTO.Builder {
    private @Nullable String type;
    private @Nullable String bucket;
    private @Nullable String outputPath;
    /**
     * Empty defaults let autoBuild succeed when neither optional value is given.
     */
    private Optional<URI> endpointUri = Optional.empty();
    private Optional<String> projectId = Optional.empty();
    Builder() {
    }
    Builder(GCSBackendSettingsDTO source) {
      this.type = source.type();
      this.bucket = source.bucket();
      this.outputPath = source.outputPath();
      this.endpointUri = source.endpointUri();
      this.projectId = source.projectId();
    }
    @Override
    public GCSBackendSettingsDTO.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public GCSBackendSettingsDTO.Builder bucket(String bucket) {
      if (bucket == null) {
        throw new NullPointerException("Null bucket");
      }
      this.bucket = bucket;
      return this;
    }
    @Override
    public GCSBackendSettingsDTO.Builder outputPath(String outputPath) {
      if (outputPath == null) {
        throw new NullPointerException("Null outputPath");
      }
      this.outputPath = outputPath;
      return this;
    }
    @Override
    public GCSBackendSettingsDTO.Builder endpointUri(@javax.annotation.Nullable URI endpointUri) {
      // Passing null resets the endpoint to empty rather than throwing.
      this.endpointUri = Optional.ofNullable(endpointUri);
      return this;
    }
    /**
     * Returns the value held so far: empty until it is set with a non-null URI or copied from a
     * source instance.
     */
    @Override
    public Optional<URI> endpointUri() {
      return this.endpointUri;
    }
    @Override
    public GCSBackendSettingsDTO.Builder projectId(@javax.annotation.Nullable String projectId) {
      this.projectId = Optional.ofNullable(projectId);
      return this;
    }
    @Override
    public Optional<String> projectId() {
      return this.projectId;
    }
    @Override
    public GCSBackendSettingsDTO autoBuild() {
      // Each missing required field is named in order; with only bucket unset, the message is
      // "Missing required properties: bucket".
      if (this.type == null
          || this.bucket == null
          || this.outputPath == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.bucket == null) {
          missing.append(" bucket");
        }
        if (this.outputPath == null) {
          missing.append(" outputPath");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_GCSBackendSettingsDTO(
          this.type,
          this.bucket,
          this.outputPath,
          this.endpointUri,
          this.projectId);
    }
  }

}
