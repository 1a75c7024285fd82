/*
 * Holds an anomaly event definition's config as an immutable pair of type and detector id. It is
 * built only through the nested builder, which refuses nulls and names each property still unset.
 * equals, hashCode and toString cover both fields.
 */
package org.zennoren.plugins.securityapp.anomaly.processor;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_AnomalyEventProcessorConfig extends AnomalyEventProcessorConfig {
  private final String type;

  private final String detectorId;

  private AutoValue_AnomalyEventProcessorConfig(String type, String detectorId) {
    this.type = type;
    this.detectorId = detectorId;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("detector_id")
  @Override
  public String detectorId() {
    return detectorId;
  }

  @Override
  public String toString() {
    return "AnomalyEventProcessorConfig{"
        + "type=" + type + ", "
        + "detectorId=" + detectorId
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Any AnomalyEventProcessorConfig with the same type and detector id counts as equal, read
    // through its accessors, so two configs pointing at the same detector compare equal.
    if (o instanceof AnomalyEventProcessorConfig) {
      AnomalyEventProcessorConfig that = (AnomalyEventProcessorConfig) o;
      return this.type.equals(that.type())
          && this.detectorId.equals(that.detectorId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Type and detector id are mixed in that order by multiplying and XOR-ing, so the hash follows
    // the same fields as equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= detectorId.hashCode();
    return h$;
  }

  static final class Builder extends AnomalyEventProcessorConfig.Builder {
    private @Nullable String type;
    private @Nullable String detectorId;
    Builder() {
    }
    @Override
    public AnomalyEventProcessorConfig.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public AnomalyEventProcessorConfig.Builder detectorId(String detectorId) {
      if (detectorId == null) {
        throw new NullPointerException("Null detectorId");
      }
      this.detectorId = detectorId;
      return this;
    }
    @Override
    public AnomalyEventProcessorConfig build() {
      if (this.type == null
          || this.detectorId == null) {
        // A builder from AnomalyEventProcessorConfig.Builder.create already has type set, so from
        // there the only possible message is "Missing required properties: detectorId". A bare
        // builder with nothing set reports "Missing required properties: type detectorId".
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.detectorId == null) {
          missing.append(" detectorId");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AnomalyEventProcessorConfig(
          this.type,
          this.detectorId);
    }
  }

}
