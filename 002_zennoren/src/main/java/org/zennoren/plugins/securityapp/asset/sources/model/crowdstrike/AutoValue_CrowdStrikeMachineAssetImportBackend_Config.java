/*
 * Holds a CrowdStrike machine import config as an immutable value with three properties: type,
 * device filter and whether vulnerabilities are included. Instances come only from the nested
 * Builder, whose build refuses to create one until all three are set, so type and deviceFilter are
 * never null. equals and hashCode compare all three properties, and toBuilder starts a Builder
 * from an existing instance's values so one property can be changed.
 */
package org.zennoren.plugins.securityapp.asset.sources.model.crowdstrike;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * The class is package-private and its constructor is private, so code gets instances only through
 * the Builder.
 */
final class AutoValue_CrowdStrikeMachineAssetImportBackend_Config extends CrowdStrikeMachineAssetImportBackend.Config {
  private final String type;

  private final String deviceFilter;

  private final boolean includeVulnerabilities;

  private AutoValue_CrowdStrikeMachineAssetImportBackend_Config(
      String type,
      String deviceFilter,
      boolean includeVulnerabilities) {
    this.type = type;
    this.deviceFilter = deviceFilter;
    this.includeVulnerabilities = includeVulnerabilities;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("device_filter")
  @Override
  public String deviceFilter() {
    return deviceFilter;
  }

  @JsonProperty("include_vulnerabilities")
  @Override
  public boolean includeVulnerabilities() {
    return includeVulnerabilities;
  }

  @Override
  public String toString() {
    return "Config{"
        + "type=" + type + ", "
        + "deviceFilter=" + deviceFilter + ", "
        + "includeVulnerabilities=" + includeVulnerabilities
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Any CrowdStrikeMachineAssetImportBackend.Config is accepted and compared through its
    // accessors, not only this class.
    if (o instanceof CrowdStrikeMachineAssetImportBackend.Config) {
      CrowdStrikeMachineAssetImportBackend.Config that = (CrowdStrikeMachineAssetImportBackend.Config) o;
      // The type and deviceFilter fields are dereferenced without null checks, which holds because
      // build rejects null for both.
      return this.type.equals(that.type())
          && this.deviceFilter.equals(that.deviceFilter())
          && this.includeVulnerabilities == that.includeVulnerabilities();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each property is mixed in by multiplying by 1000003 and XOR-ing its hash; 1231 and 1237 are
    // the values Boolean.hashCode gives for true and false.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= deviceFilter.hashCode();
    h$ *= 1000003;
    h$ ^= includeVulnerabilities ? 1231 : 1237;
    return h$;
  }

  @Override
  public CrowdStrikeMachineAssetImportBackend.Config.Builder toBuilder() {
    // The new Builder starts with every property copied and counted as set, so build can be called
    // after changing just one of them.
    return new AutoValue_CrowdStrikeMachineAssetImportBackend_Config.Builder(this);
  }

  static final class Builder extends CrowdStrikeMachineAssetImportBackend.Config.Builder {
    private @Nullable String type;
    private @Nullable String deviceFilter;
    private boolean includeVulnerabilities;
    /**
     * A primitive boolean cannot be null, so bit 1 of set$0 records whether includeVulnerabilities
     * was given; build requires set$0 to be exactly 1.
     */
    private byte set$0;
    Builder() {
    }
    Builder(CrowdStrikeMachineAssetImportBackend.Config source) {
      this.type = source.type();
      this.deviceFilter = source.deviceFilter();
      this.includeVulnerabilities = source.includeVulnerabilities();
      // The values come from an existing instance, so the boolean counts as given.
      set$0 = (byte) 1;
    }
    @Override
    public CrowdStrikeMachineAssetImportBackend.Config.Builder type(String type) {
      // Null is rejected here with a NullPointerException, so a null never reaches the builder's
      // field.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public CrowdStrikeMachineAssetImportBackend.Config.Builder deviceFilter(String deviceFilter) {
      if (deviceFilter == null) {
        throw new NullPointerException("Null deviceFilter");
      }
      this.deviceFilter = deviceFilter;
      return this;
    }
    @Override
    public CrowdStrikeMachineAssetImportBackend.Config.Builder includeVulnerabilities(boolean includeVulnerabilities) {
      this.includeVulnerabilities = includeVulnerabilities;
      // Only calling this setter marks the boolean as given; the field's default of false alone
      // does not.
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public CrowdStrikeMachineAssetImportBackend.Config build() {
      // Each missing property is named in one message. For example, if only type was set, build
      // throws "Missing required properties: deviceFilter includeVulnerabilities".
      if (set$0 != 1
          || this.type == null
          || this.deviceFilter == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.deviceFilter == null) {
          missing.append(" deviceFilter");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" includeVulnerabilities");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_CrowdStrikeMachineAssetImportBackend_Config(
          this.type,
          this.deviceFilter,
          this.includeVulnerabilities);
    }
  }

}
