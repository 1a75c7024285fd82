/*
 * Immutable record of eleven values describing a license and its list of entitlements, built only
 * through the nested Builder because its constructor is private. Jackson writes each accessor
 * under its snake_case @JsonProperty name and merges the additionalClaims entries into the same
 * object. The Builder gathers values from its setters, or from an existing instance through
 * toBuilder. It tracks the two primitives in a bit mask, and build() checks the required values
 * before constructing. contractId is the exception among the object values: it may be null, its
 * setter has no null check, build() does not require it, and equals and hashCode handle null
 * explicitly.
 */
package org.zennoren.plugins.license.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.time.ZonedDateTime;
import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.license.api.claims.Entitlement;

final class AutoValue_LicenseDrawdown extends LicenseDrawdown {

  private final int version;

  private final String id;

  private final String issuer;

  private final String subject;

  private final ZonedDateTime issueDate;

  private final ZonedDateTime expirationDate;

  private final ZonedDateTime notBeforeDate;

  /**
   * The only field that may be null; every other field is non-null in an instance made by build().
   */
  private final @Nullable String contractId;

  private final boolean airGapped;

  /**
   * An immutable list, so an instance's entitlements cannot be changed after build(). The setter
   * copies the caller's list, and toBuilder passes on an instance's existing list.
   */
  private final ImmutableList<Entitlement> entitlements;

  private final ImmutableMap<String, Object> additionalClaims;

  private AutoValue_LicenseDrawdown(
      int version,
      String id,
      String issuer,
      String subject,
      ZonedDateTime issueDate,
      ZonedDateTime expirationDate,
      ZonedDateTime notBeforeDate,
      @Nullable String contractId,
      boolean airGapped,
      ImmutableList<Entitlement> entitlements,
      ImmutableMap<String, Object> additionalClaims) {
    this.version = version;
    this.id = id;
    this.issuer = issuer;
    this.subject = subject;
    this.issueDate = issueDate;
    this.expirationDate = expirationDate;
    this.notBeforeDate = notBeforeDate;
    this.contractId = contractId;
    this.airGapped = airGapped;
    this.entitlements = entitlements;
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

  @JsonProperty("contract_id")
  @Override
  public @Nullable String contractId() {
    return contractId;
  }

  @JsonProperty("air_gapped")
  @Override
  public boolean airGapped() {
    return airGapped;
  }

  @JsonProperty("entitlements")
  @Override
  public ImmutableList<Entitlement> entitlements() {
    return entitlements;
  }

  /**
   * Writes each extra claim as a top-level JSON property next to the named ones.
   */
  @JsonAnyGetter
  @Override
  public ImmutableMap<String, Object> additionalClaims() {
    return additionalClaims;
  }

  @Override
  public String toString() {
    return "LicenseDrawdown{"
        + "version=" + version + ", "
        + "id=" + id + ", "
        + "issuer=" + issuer + ", "
        + "subject=" + subject + ", "
        + "issueDate=" + issueDate + ", "
        + "expirationDate=" + expirationDate + ", "
        + "notBeforeDate=" + notBeforeDate + ", "
        + "contractId=" + contractId + ", "
        + "airGapped=" + airGapped + ", "
        + "entitlements=" + entitlements + ", "
        + "additionalClaims=" + additionalClaims
        + "}";
  }

  /**
   * Accepts any LicenseDrawdown and reads it through its accessors. contractId matches when both
   * sides are null or when equals agrees, so a null on only one side returns false without
   * throwing.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LicenseDrawdown) {
      LicenseDrawdown that = (LicenseDrawdown) o;
      return this.version == that.version()
          && this.id.equals(that.id())
          && this.issuer.equals(that.issuer())
          && this.subject.equals(that.subject())
          && this.issueDate.equals(that.issueDate())
          && this.expirationDate.equals(that.expirationDate())
          && this.notBeforeDate.equals(that.notBeforeDate())
          && (this.contractId == null ? that.contractId() == null : this.contractId.equals(that.contractId()))
          && this.airGapped == that.airGapped()
          && this.entitlements.equals(that.entitlements())
          && this.additionalClaims.equals(that.additionalClaims());
    }
    return false;
  }

  /**
   * Mixes each field in declaration order: multiply h by 1000003, then XOR in the field's hash. A
   * null contractId contributes 0, and airGapped contributes 1231 or 1237. Example: with version
   * 1, the 1000003 from the first step becomes 1000002.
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
    h ^= (contractId == null) ? 0 : this.contractId.hashCode();
    h *= 1000003;
    h ^= this.airGapped ? 1231 : 1237;
    h *= 1000003;
    h ^= this.entitlements.hashCode();
    h *= 1000003;
    h ^= this.additionalClaims.hashCode();
    return h;
  }

  /**
   * Returns a builder pre-filled with this instance's values, including a null contractId. Calling
   * build() on it gives a new instance and leaves this one untouched.
   */
  @Override
  public LicenseDrawdown.Builder toBuilder() {
    return new Builder(this);
  }

  /**
   * Null object fields mean "not set". version and airGapped cannot be null, so setFields records
   * whether they were given.
   */
  static final class Builder extends LicenseDrawdown.Builder {
    private int version;
    private @org.jspecify.annotations.Nullable String id;
    private @org.jspecify.annotations.Nullable String issuer;
    private @org.jspecify.annotations.Nullable String subject;
    private @org.jspecify.annotations.Nullable ZonedDateTime issueDate;
    private @org.jspecify.annotations.Nullable ZonedDateTime expirationDate;
    private @org.jspecify.annotations.Nullable ZonedDateTime notBeforeDate;
    /**
     * Has no null check and is not required by build(), so it stays null unless contractId(...) is
     * called with a value.
     */
    private String contractId;
    private boolean airGapped;
    private @org.jspecify.annotations.Nullable ImmutableList<Entitlement> entitlements;
    private ImmutableMap.@org.jspecify.annotations.Nullable Builder<String, Object> additionalClaimsBuilder;
    private @org.jspecify.annotations.Nullable ImmutableMap<String, Object> additionalClaims;
    // Bit 1: version set, bit 2: airGapped set
    private byte setFields;
    Builder() {
    }

    /**
     * Copies every value, and sets setFields to 3 (1 | 2) because version and airGapped are taken
     * from source and count as set.
     */
    Builder(LicenseDrawdown source) {
      this.version = source.version();
      this.id = source.id();
      this.issuer = source.issuer();
      this.subject = source.subject();
      this.issueDate = source.issueDate();
      this.expirationDate = source.expirationDate();
      this.notBeforeDate = source.notBeforeDate();
      this.contractId = source.contractId();
      this.airGapped = source.airGapped();
      this.entitlements = source.entitlements();
      this.additionalClaims = source.additionalClaims();
      setFields = 3;
    }

    @Override
    public LicenseDrawdown.Builder version(int version) {
      this.version = version;
      // Bit value 1 marks version, so build() accepts version 0 only if it was set explicitly.
      setFields |= 1;
      return this;
    }

    @Override
    public LicenseDrawdown.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }

    @Override
    public LicenseDrawdown.Builder issuer(String issuer) {
      if (issuer == null) {
        throw new NullPointerException("Null issuer");
      }
      this.issuer = issuer;
      return this;
    }

    @Override
    public LicenseDrawdown.Builder subject(String subject) {
      if (subject == null) {
        throw new NullPointerException("Null subject");
      }
      this.subject = subject;
      return this;
    }

    @Override
    public LicenseDrawdown.Builder issueDate(ZonedDateTime issueDate) {
      if (issueDate == null) {
        throw new NullPointerException("Null issueDate");
      }
      this.issueDate = issueDate;
      return this;
    }

    @Override
    public LicenseDrawdown.Builder expirationDate(ZonedDateTime expirationDate) {
      if (expirationDate == null) {
        throw new NullPointerException("Null expirationDate");
      }
      this.expirationDate = expirationDate;
      return this;
    }

    @Override
    public LicenseDrawdown.Builder notBeforeDate(ZonedDateTime notBeforeDate) {
      if (notBeforeDate == null) {
        throw new NullPointerException("Null notBeforeDate");
      }
      this.notBeforeDate = notBeforeDate;
      return this;
    }

    @Override
    public LicenseDrawdown.Builder contractId(String contractId) {
      this.contractId = contractId;
      return this;
    }

    @Override
    public LicenseDrawdown.Builder airGapped(boolean airGapped) {
      this.airGapped = airGapped;
      // Bit value 2 marks airGapped, so an explicit airGapped(false) is told apart from a call
      // that never happened.
      setFields |= 2;
      return this;
    }

    @Override
    public LicenseDrawdown.Builder entitlements(List<Entitlement> entitlements) {
      // copyOf keeps its own snapshot, so later changes to the caller's list do not reach the
      // built object. It throws NullPointerException for a null list or a null element.
      this.entitlements = ImmutableList.copyOf(entitlements);
      return this;
    }

    /**
     * Gives out one shared map builder for adding claims one at a time. On its first call, any
     * claims map copied from a source instance is moved into the builder and then cleared, so
     * build() does not add those entries twice.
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
    public LicenseDrawdown build() {
      if (additionalClaimsBuilder != null) {
        // buildOrThrow throws IllegalArgumentException when one key was added twice, for example a
        // key both copied from a source instance and added again.
        this.additionalClaims = additionalClaimsBuilder.buildOrThrow();
      } else if (additionalClaims == null) {
        this.additionalClaims = ImmutableMap.of();
      }
      // Requires both primitive bits and every non-null object value except contractId, which may
      // be absent.
      if (setFields == 3
          && id != null
          && issuer != null
          && subject != null
          && issueDate != null
          && expirationDate != null
          && notBeforeDate != null
          && entitlements != null) {
        return new AutoValue_LicenseDrawdown(
            version,
            id,
            issuer,
            subject,
            issueDate,
            expirationDate,
            notBeforeDate,
            contractId,
            airGapped,
            entitlements,
            additionalClaims);
      }
      // Lists each missing property with a leading space. A builder given everything except
      // version and entitlements throws "Missing required properties: version entitlements".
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
        missing.append(" airGapped");
      }
      if (entitlements == null) {
        missing.append(" entitlements");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
