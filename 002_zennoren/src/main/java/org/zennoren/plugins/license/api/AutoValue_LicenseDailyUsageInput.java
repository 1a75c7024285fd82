/*
 * Immutable holder for one license-style record of eleven values, built only through the nested
 * Builder because its constructor is private. Jackson writes each scalar accessor under the
 * snake_case name in its @JsonProperty and merges the entries of additionalClaims into the same
 * JSON object through @JsonAnyGetter. The Builder collects values from its setters, or from an
 * existing instance through toBuilder. It rejects null object values at once and records in a bit
 * mask which of the two primitive values were set. build() checks everything before calling the
 * constructor, and equals, hashCode and toString cover all eleven values.
 */
package org.zennoren.plugins.license.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import java.time.ZonedDateTime;

import org.jspecify.annotations.Nullable;

/**
 * An instance made by build() has no null fields, so equals and hashCode below dereference every
 * field without null checks.
 */
final class AutoValue_LicenseDailyUsageInput extends LicenseDailyUsageInput {

  private final int version;

  private final String id;

  private final String issuer;

  private final String subject;

  private final ZonedDateTime issueDate;

  private final ZonedDateTime expirationDate;

  private final ZonedDateTime notBeforeDate;

  private final boolean trial;

  private final Licensee audience;

  private final LicenseEnterprise enterprise;

  /**
   * Extra claims kept under keys of their own, beside the named properties.
   */
  private final ImmutableMap<String, Object> additionalClaims;

  private AutoValue_LicenseDailyUsageInput(
      int version,
      String id,
      String issuer,
      String subject,
      ZonedDateTime issueDate,
      ZonedDateTime expirationDate,
      ZonedDateTime notBeforeDate,
      boolean trial,
      Licensee audience,
      LicenseEnterprise enterprise,
      ImmutableMap<String, Object> additionalClaims) {
    this.version = version;
    this.id = id;
    this.issuer = issuer;
    this.subject = subject;
    this.issueDate = issueDate;
    this.expirationDate = expirationDate;
    this.notBeforeDate = notBeforeDate;
    this.trial = trial;
    this.audience = audience;
    this.enterprise = enterprise;
    this.additionalClaims = additionalClaims;
  }

  @JsonProperty("version")
  @Override
  public int version() {
    return version;
  }

  @JsonProperty("id")
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("issuer")
  @Override
  public String issuer() {
    return issuer;
  }

  @JsonProperty("subject")
  @Override
  public String subject() {
    return subject;
  }

  @JsonProperty("issue_date")
  @Override
  public ZonedDateTime issueDate() {
    return issueDate;
  }

  @JsonProperty("expiration_date")
  @Override
  public ZonedDateTime expirationDate() {
    return expirationDate;
  }

  @JsonProperty("not_before_date")
  @Override
  public ZonedDateTime notBeforeDate() {
    return notBeforeDate;
  }

  @JsonProperty("trial")
  @Override
  public boolean trial() {
    return trial;
  }

  @JsonProperty("audience")
  @Override
  public Licensee audience() {
    return audience;
  }

  @JsonProperty("enterprise")
  @Override
  public LicenseEnterprise enterprise() {
    return enterprise;
  }

  /**
   * Each map entry is written as its own top-level JSON property, not as a nested
   * "additionalClaims" object.
   */
  @JsonAnyGetter
  @Override
  public ImmutableMap<String, Object> additionalClaims() {
    return additionalClaims;
  }

  @Override
  public String toString() {
    return "LicenseDailyUsageInput{"
        + "version=" + version + ", "
        + "id=" + id + ", "
        + "issuer=" + issuer + ", "
        + "subject=" + subject + ", "
        + "issueDate=" + issueDate + ", "
        + "expirationDate=" + expirationDate + ", "
        + "notBeforeDate=" + notBeforeDate + ", "
        + "trial=" + trial + ", "
        + "audience=" + audience + ", "
        + "enterprise=" + enterprise + ", "
        + "additionalClaims=" + additionalClaims
        + "}";
  }

  /**
   * Accepts any LicenseDailyUsageInput, not only this class, and reads the other side through its
   * accessors. Fields are compared in declaration order, and the first mismatch ends the check.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LicenseDailyUsageInput) {
      LicenseDailyUsageInput that = (LicenseDailyUsageInput) o;
      return this.version == that.version()
          && this.id.equals(that.id())
          && this.issuer.equals(that.issuer())
          && this.subject.equals(that.subject())
          && this.issueDate.equals(that.issueDate())
          && this.expirationDate.equals(that.expirationDate())
          && this.notBeforeDate.equals(that.notBeforeDate())
          && this.trial == that.trial()
          && this.audience.equals(that.audience())
          && this.enterprise.equals(that.enterprise())
          && this.additionalClaims.equals(that.additionalClaims());
    }
    return false;
  }

  /**
   * Folds every field into h by multiplying by 1000003 and then XOR-ing in that field's hash, so
   * the same values in a different order give a different result. Example: h starts at 1 and
   * becomes 1000003; with version 2 it becomes 1000003 ^ 2 = 1000001 before id is mixed in.
   * Overflow of the int product just wraps.
   */
  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.version;
    h *= 1000003;
    h ^= this.id.hashCode();
    h *= 1000003;
    h ^= this.issuer.hashCode();
    h *= 1000003;
    h ^= this.subject.hashCode();
    h *= 1000003;
    h ^= this.issueDate.hashCode();
    h *= 1000003;
    h ^= this.expirationDate.hashCode();
    h *= 1000003;
    h ^= this.notBeforeDate.hashCode();
    h *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
    h ^= this.trial ? 1231 : 1237;
    h *= 1000003;
    h ^= this.audience.hashCode();
    h *= 1000003;
    h ^= this.enterprise.hashCode();
    h *= 1000003;
    h ^= this.additionalClaims.hashCode();
    return h;
  }

  /**
   * Returns a builder pre-filled with this instance's values, so a caller can change a few of them
   * and call build() for a new instance while this one stays unchanged.
   */
  @Override
  public LicenseDailyUsageInput.Builder toBuilder() {
    return new Builder(this);
  }

  /**
   * Null object fields mean "not set yet". The two primitives cannot show that, so setFields
   * tracks them instead.
   */
  static final class Builder extends LicenseDailyUsageInput.Builder {
    private int version;
    private @Nullable String id;
    private @Nullable String issuer;
    private @Nullable String subject;
    private @Nullable ZonedDateTime issueDate;
    private @Nullable ZonedDateTime expirationDate;
    private @Nullable ZonedDateTime notBeforeDate;
    private boolean trial;
    private @Nullable Licensee audience;
    private @Nullable LicenseEnterprise enterprise;
    private ImmutableMap.@Nullable Builder<String, Object> additionalClaimsBuilder;
    /**
     * Holds a claims map copied from a source instance until additionalClaimsBuilder() moves its
     * entries into a map builder. build() then fills this field from the map builder if there is
     * one, keeps it as it is otherwise, or falls back to an empty map.
     */
    private @Nullable ImmutableMap<String, Object> additionalClaims;
    // Bit 1: version set, bit 2: trial set
    private byte setFields;
    Builder() {
    }

    Builder(LicenseDailyUsageInput source) {
      this.version = source.version();
      this.id = source.id();
      this.issuer = source.issuer();
      this.subject = source.subject();
      this.issueDate = source.issueDate();
      this.expirationDate = source.expirationDate();
      this.notBeforeDate = source.notBeforeDate();
      this.trial = source.trial();
      this.audience = source.audience();
      this.enterprise = source.enterprise();
      this.additionalClaims = source.additionalClaims();
      // Both bits are set (1 | 2 = 3) because version and trial were copied from source and count
      // as set.
      setFields = 3;
    }

    @Override
    public LicenseDailyUsageInput.Builder version(int version) {
      this.version = version;
      // Bit value 1 marks version as set, so an explicit version(0) is told apart from a version
      // that was never given.
      setFields |= 1;
      return this;
    }

    @Override
    public LicenseDailyUsageInput.Builder id(String id) {
      // Null is rejected here with a NullPointerException naming the property, so build() only has
      // to report properties that were never set.
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }

    @Override
    public LicenseDailyUsageInput.Builder issuer(String issuer) {
      if (issuer == null) {
        throw new NullPointerException("Null issuer");
      }
      this.issuer = issuer;
      return this;
    }

    @Override
    public LicenseDailyUsageInput.Builder subject(String subject) {
      if (subject == null) {
        throw new NullPointerException("Null subject");
      }
      this.subject = subject;
      return this;
    }

    @Override
    public LicenseDailyUsageInput.Builder issueDate(ZonedDateTime issueDate) {
      if (issueDate == null) {
        throw new NullPointerException("Null issueDate");
      }
      this.issueDate = issueDate;
      return this;
    }

    @Override
    public LicenseDailyUsageInput.Builder expirationDate(ZonedDateTime expirationDate) {
      if (expirationDate == null) {
        throw new NullPointerException("Null expirationDate");
      }
      this.expirationDate = expirationDate;
      return this;
    }

    @Override
    public LicenseDailyUsageInput.Builder notBeforeDate(ZonedDateTime notBeforeDate) {
      if (notBeforeDate == null) {
        throw new NullPointerException("Null notBeforeDate");
      }
      this.notBeforeDate = notBeforeDate;
      return this;
    }

    @Override
    public LicenseDailyUsageInput.Builder trial(boolean trial) {
      this.trial = trial;
      setFields |= 2;
      return this;
    }

    @Override
    public LicenseDailyUsageInput.Builder audience(Licensee audience) {
      if (audience == null) {
        throw new NullPointerException("Null audience");
      }
      this.audience = audience;
      return this;
    }

    @Override
    public LicenseDailyUsageInput.Builder enterprise(LicenseEnterprise enterprise) {
      if (enterprise == null) {
        throw new NullPointerException("Null enterprise");
      }
      this.enterprise = enterprise;
      return this;
    }

    /**
     * Returns the same map builder on every call, so callers can add entries one at a time. On the
     * first call it seeds the builder with any map taken over from a source instance and clears
     * that map, so those entries are not applied twice.
     */
    @Override
    ImmutableMap.Builder<String, Object> additionalClaimsBuilder() {
      if (additionalClaimsBuilder == null) {
        if (additionalClaims == null) {
          this.additionalClaimsBuilder = ImmutableMap.builder();
        } else {
          this.additionalClaimsBuilder = ImmutableMap.builder();
          this.additionalClaimsBuilder.putAll(additionalClaims);
          additionalClaims = null;
        }
      }
      return additionalClaimsBuilder;
    }

    @Override
    public LicenseDailyUsageInput build() {
      if (additionalClaimsBuilder != null) {
        // buildOrThrow throws IllegalArgumentException if one key was put twice, including a key
        // already present in a map copied from a source instance.
        this.additionalClaims = additionalClaimsBuilder.buildOrThrow();
      } else if (additionalClaims == null) {
        // No claims were ever added or copied, so use an empty map and keep the field non-null.
        this.additionalClaims = ImmutableMap.of();
      }
      // 3 means both bits are set. For example, a builder that set version but never called trial
      // has setFields 1 and falls through to the error path.
      if (setFields == 3
          && id != null
          && issuer != null
          && subject != null
          && issueDate != null
          && expirationDate != null
          && notBeforeDate != null
          && audience != null
          && enterprise != null) {
        return new AutoValue_LicenseDailyUsageInput(
            version,
            id,
            issuer,
            subject,
            issueDate,
            expirationDate,
            notBeforeDate,
            trial,
            audience,
            enterprise,
            additionalClaims);
      }
      // Names every missing property, each with a leading space, giving a message such as "Missing
      // required properties: trial enterprise".
      StringBuilder missing = new StringBuilder();
      if ((setFields & 1) == 0) {
        missing.append(" version");
      }
      if (id == null) {
        missing.append(" id");
      }
      if (issuer == null) {
        missing.append(" issuer");
      }
      if (subject == null) {
        missing.append(" subject");
      }
      if (issueDate == null) {
        missing.append(" issueDate");
      }
      if (expirationDate == null) {
        missing.append(" expirationDate");
      }
      if (notBeforeDate == null) {
        missing.append(" notBeforeDate");
      }
      if ((setFields & 2) == 0) {
        missing.append(" trial");
      }
      if (audience == null) {
        missing.append(" audience");
      }
      if (enterprise == null) {
        missing.append(" enterprise");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
