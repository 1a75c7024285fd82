/*
 * Holds immutable file-system backend settings: a type, an output path and an int usage threshold,
 * exposed to Jackson as type, output_path and usage_threshold. The nested Builder collects the
 * values, and autoBuild checks that all three are set before calling the private constructor.
 * toBuilder copies an instance back into a builder for edits.
 */
package org.zennoren.plugins.datalake.backend;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_FSBackendSettingsDTO extends FSBackendSettingsDTO {

  private final String type;

  private final String outputPath;

  private final int usageThreshold;

  private AutoValue_FSBackendSettingsDTO(
      String type,
      String outputPath,
      int usageThreshold) {
    this.type = type;
    this.outputPath = outputPath;
    this.usageThreshold = usageThreshold;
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

  @JsonProperty(value = "usage_threshold")
  @Override
  public int usageThreshold() {
    return usageThreshold;
  }

  @Override
  public String toString() {
    return "FSBackendSettingsDTO{"
        + "type=" + type + ", "
        + "outputPath=" + outputPath + ", "
        + "usageThreshold=" + usageThreshold
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof FSBackendSettingsDTO) {
      FSBackendSettingsDTO that = (FSBackendSettingsDTO) o;
      return this.type.equals(that.type())
          && this.outputPath.equals(that.outputPath())
          && this.usageThreshold == that.usageThreshold();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.outputPath.hashCode();
    h$ *= 1000003;
    // The int threshold is XORed in as its own value; for example, a threshold of 80 flips the low
    // bits of the running value by 80.
    h$ ^= this.usageThreshold;
    return h$;
  }

  @Override
  public FSBackendSettingsDTO.Builder toBuilder() {
    return new AutoValue_FSBackendSettingsDTO.Builder(this);
  }

  static final class Builder extends FSBackendSettingsDTO.Builder {
    private @Nullable String type;
    private @Nullable String outputPath;
    private int usageThreshold;
    /**
     * Bit 1 records whether usageThreshold has been set, since an int field defaults to 0 and
     * cannot mark a missing value by being null.
     */
    private byte set$0;
    Builder() {
    }
    Builder(FSBackendSettingsDTO source) {
      this.type = source.type();
      this.outputPath = source.outputPath();
      this.usageThreshold = source.usageThreshold();
      // A copied instance already carries a threshold, so the flag starts set.
      set$0 = (byte) 1;
    }
    @Override
    public FSBackendSettingsDTO.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public FSBackendSettingsDTO.Builder outputPath(String outputPath) {
      if (outputPath == null) {
        throw new NullPointerException("Null outputPath");
      }
      this.outputPath = outputPath;
      return this;
    }
    @Override
    public FSBackendSettingsDTO.Builder usageThreshold(int usageThreshold) {
      this.usageThreshold = usageThreshold;
      // OR keeps the bit set on repeated calls. Once the bit is on, 0 counts as a real threshold.
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public FSBackendSettingsDTO autoBuild() {
      // For example, a builder with type and outputPath but no threshold has the flag at 0 and
      // throws "Missing required properties: usageThreshold".
      if (this.set$0 != 1
          || this.type == null
          || this.outputPath == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.outputPath == null) {
          missing.append(" outputPath");
        }
        if ((this.set$0 & 1) == 0) {
          missing.append(" usageThreshold");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_FSBackendSettingsDTO(
          this.type,
          this.outputPath,
          this.usageThreshold);
    }
  }

}
