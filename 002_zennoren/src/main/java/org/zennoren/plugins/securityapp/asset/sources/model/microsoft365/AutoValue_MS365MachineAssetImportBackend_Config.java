/*
 * Holds an MS365 machine import's filters for Entra ID, Intune and Defender, plus whether
 * vulnerabilities are included, as an immutable value with field-wise equality and a Builder. The
 * Builder's setters reject null strings. build() refuses to produce a Config until every property
 * has been given, and it reports all missing names at once. toBuilder copies an existing Config
 * into a Builder that already passes that check. Jackson writes the accessors under snake_case
 * names such as entra_id_filter.
 */
package org.zennoren.plugins.securityapp.asset.sources.model.microsoft365;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_MS365MachineAssetImportBackend_Config extends MS365MachineAssetImportBackend.Config {
  private final String type;

  private final String entraIdFilter;

  private final String intuneFilter;

  private final String defenderFilter;

  private final boolean includeVulnerabilities;

  private AutoValue_MS365MachineAssetImportBackend_Config(
      String type,
      String entraIdFilter,
      String intuneFilter,
      String defenderFilter,
      boolean includeVulnerabilities) {
    this.type = type;
    this.entraIdFilter = entraIdFilter;
    this.intuneFilter = intuneFilter;
    this.defenderFilter = defenderFilter;
    this.includeVulnerabilities = includeVulnerabilities;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("entra_id_filter")
  @Override
  public String entraIdFilter() {
    return entraIdFilter;
  }

  @JsonProperty("intune_filter")
  @Override
  public String intuneFilter() {
    return intuneFilter;
  }

  @JsonProperty("defender_filter")
  @Override
  public String defenderFilter() {
    return defenderFilter;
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
        + "entraIdFilter=" + entraIdFilter + ", "
        + "intuneFilter=" + intuneFilter + ", "
        + "defenderFilter=" + defenderFilter + ", "
        + "includeVulnerabilities=" + includeVulnerabilities
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Any MS365MachineAssetImportBackend.Config is compared through its accessors, not only this
    // class, so a different implementation with equal values counts as equal.
    if (o instanceof MS365MachineAssetImportBackend.Config) {
      MS365MachineAssetImportBackend.Config that = (MS365MachineAssetImportBackend.Config) o;
      // The fields are non-null because the private constructor is reached only from build(),
      // which rejects nulls, so equals is called on them directly.
      return this.type.equals(that.type())
          && this.entraIdFilter.equals(that.entraIdFilter())
          && this.intuneFilter.equals(that.intuneFilter())
          && this.defenderFilter.equals(that.defenderFilter())
          && this.includeVulnerabilities == that.includeVulnerabilities();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field's hash is folded in by multiplying by 1000003 and then XOR-ing. The boolean
    // contributes 1231 for true and 1237 for false, the values Boolean.hashCode uses. Int overflow
    // in the multiplication wraps around as Java int arithmetic does.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= entraIdFilter.hashCode();
    h$ *= 1000003;
    h$ ^= intuneFilter.hashCode();
    h$ *= 1000003;
    h$ ^= defenderFilter.hashCode();
    h$ *= 1000003;
    h$ ^= includeVulnerabilities ? 1231 : 1237;
    return h$;
  }

  @Override
  public MS365MachineAssetImportBackend.Config.Builder toBuilder() {
    return new AutoValue_MS365MachineAssetImportBackend_Config.Builder(this);
  }

  static final class Builder extends MS365MachineAssetImportBackend.Config.Builder {
    private @Nullable String type;
    private @Nullable String entraIdFilter;
    private @Nullable String intuneFilter;
    private @Nullable String defenderFilter;
    private boolean includeVulnerabilities;
    /**
     * Bit 1 records whether includeVulnerabilities was set. A primitive boolean has no null to
     * mark absence, while the string fields use null for that.
     */
    private byte set$0;
    Builder() {
    }
    Builder(MS365MachineAssetImportBackend.Config source) {
      this.type = source.type();
      this.entraIdFilter = source.entraIdFilter();
      this.intuneFilter = source.intuneFilter();
      this.defenderFilter = source.defenderFilter();
      this.includeVulnerabilities = source.includeVulnerabilities();
      // Copying a complete Config sets every property, so the flag starts set and build() on an
      // unchanged copy succeeds.
      set$0 = (byte) 1;
    }
    @Override
    public MS365MachineAssetImportBackend.Config.Builder type(String type) {
      // Null is refused at the setter rather than at build(), so the NullPointerException points
      // at the call that passed it.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public MS365MachineAssetImportBackend.Config.Builder entraIdFilter(String entraIdFilter) {
      if (entraIdFilter == null) {
        throw new NullPointerException("Null entraIdFilter");
      }
      this.entraIdFilter = entraIdFilter;
      return this;
    }
    @Override
    public MS365MachineAssetImportBackend.Config.Builder intuneFilter(String intuneFilter) {
      if (intuneFilter == null) {
        throw new NullPointerException("Null intuneFilter");
      }
      this.intuneFilter = intuneFilter;
      return this;
    }
    @Override
    public MS365MachineAssetImportBackend.Config.Builder defenderFilter(String defenderFilter) {
      if (defenderFilter == null) {
        throw new NullPointerException("Null defenderFilter");
      }
      this.defenderFilter = defenderFilter;
      return this;
    }
    @Override
    public MS365MachineAssetImportBackend.Config.Builder includeVulnerabilities(boolean includeVulnerabilities) {
      this.includeVulnerabilities = includeVulnerabilities;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public MS365MachineAssetImportBackend.Config build() {
      // Example: a Builder given only type and entraIdFilter fails with "Missing required
      // properties: intuneFilter defenderFilter includeVulnerabilities". Each name is appended
      // with a leading space, in field order.
      if (set$0 != 1
          || this.type == null
          || this.entraIdFilter == null
          || this.intuneFilter == null
          || this.defenderFilter == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.entraIdFilter == null) {
          missing.append(" entraIdFilter");
        }
        if (this.intuneFilter == null) {
          missing.append(" intuneFilter");
        }
        if (this.defenderFilter == null) {
          missing.append(" defenderFilter");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" includeVulnerabilities");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_MS365MachineAssetImportBackend_Config(
          this.type,
          this.entraIdFilter,
          this.intuneFilter,
          this.defenderFilter,
          this.includeVulnerabilities);
    }
  }

}
