/*
 * Holds one immutable license record and maps it to JSON with snake_case keys. It carries an int
 * version, id, issuer, subject, the issue, expiration and not-before dates as ZonedDateTime, a
 * trial flag, the licensee audience, the enterprise and a map of extra claims written as top-level
 * keys. The nested Builder collects the values, rejects nulls as they arrive and, in build,
 * reports every property still missing before it calls the private constructor. toBuilder starts a
 * Builder from an existing instance for copy-and-change, and equals and hashCode cover all eleven
 * properties.
 */
package org.zennoren.plugins.license.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import java.time.ZonedDateTime;

import org.jspecify.annotations.Nullable;

/**
 * Every reference field is non-null once constructed, because only Builder.build calls the private
 * constructor and it rejects missing values first. equals and hashCode therefore call methods on
 * the fields without null checks.
 */
final class AutoValue_LicenseDailyUsage extends LicenseDailyUsage {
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
  private final ImmutableMap<String, Object> additionalClaims;

  private AutoValue_LicenseDailyUsage(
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

  /**
   * The three dates are written under the snake_case keys issue_date, expiration_date and
   * not_before_date, while the Java accessors keep camelCase names.
   */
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
   * JsonAnyGetter writes each map entry as its own top-level JSON key next to the named
   * properties, rather than nesting the entries under an additionalClaims key.
   */
  @JsonAnyGetter
  @Override
  public ImmutableMap<String, Object> additionalClaims() {
    return additionalClaims;
  }

  @Override
  public String toString() {
    return "LicenseDailyUsage{"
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

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any LicenseDailyUsage, not only this class, and compares through the other object's
    // accessors, so an instance of another subclass with the same values counts as equal.
    if (o instanceof LicenseDailyUsage) {
      LicenseDailyUsage that = (LicenseDailyUsage) o;
      // ZonedDateTime.equals also compares the zone and offset. The same instant held in two
      // different zones therefore makes two records unequal, and hashCode follows the same rule.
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

  @Override
  public int hashCode() {
    // Before each field the running value is multiplied by 1000003 and then XORed with that
    // field's hash, so swapping two field values usually changes the result.
    int h = 1;
    h *= 1000003;
    // The int version is XORed in as it stands, since an int is its own hash, as with
    // Integer.hashCode.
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

  @Override
  public LicenseDailyUsage.Builder toBuilder() {
    return new AutoValue_LicenseDailyUsage.Builder(this);
  }

  /**
   * Reference properties stay null until their setter runs and are checked in build. Only version
   * and trial are primitive, so set$0 needs just two bits to record whether they were given.
   */
  static final class Builder extends LicenseDailyUsage.Builder {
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
    private @Nullable ImmutableMap<String, Object> additionalClaims;
    /**
     * Bit 0 is version and bit 1 is trial; both given gives 0b11.
     */
    private byte set$0;

    Builder() {
    }

    /**
     * Copies every property from source and marks both primitive bits, so build succeeds without
     * any setter call. The extra claims stay a finished map until additionalClaimsBuilder is
     * called.
     */
    Builder(LicenseDailyUsage source) {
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
      set$0 = (byte) 0b11;
    }

    @Override
    public LicenseDailyUsage.Builder version(int version) {
      this.version = version;
      // Records that version was given, since 0 is both the default and a value a caller may pass.
      set$0 |= (byte) 0b1;
      return this;
    }

    @Override
    public LicenseDailyUsage.Builder id(String id) {
      // A null is rejected here at once. id therefore appears as missing in build only when this
      // setter was never called.
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }

    @Override
    public LicenseDailyUsage.Builder issuer(String issuer) {
      if (issuer == null) {
        throw new NullPointerException("Null issuer");
      }
      this.issuer = issuer;
      return this;
    }

    @Override
    public LicenseDailyUsage.Builder subject(String subject) {
      if (subject == null) {
        throw new NullPointerException("Null subject");
      }
      this.subject = subject;
      return this;
    }

    @Override
    public LicenseDailyUsage.Builder issueDate(ZonedDateTime issueDate) {
      if (issueDate == null) {
        throw new NullPointerException("Null issueDate");
      }
      this.issueDate = issueDate;
      return this;
    }

    @Override
    public LicenseDailyUsage.Builder expirationDate(ZonedDateTime expirationDate) {
      if (expirationDate == null) {
        throw new NullPointerException("Null expirationDate");
      }
      this.expirationDate = expirationDate;
      return this;
    }

    @Override
    public LicenseDailyUsage.Builder notBeforeDate(ZonedDateTime notBeforeDate) {
      if (notBeforeDate == null) {
        throw new NullPointerException("Null notBeforeDate");
      }
      this.notBeforeDate = notBeforeDate;
      return this;
    }

    @Override
    public LicenseDailyUsage.Builder trial(boolean trial) {
      this.trial = trial;
      // Sets bit 1, so false counts as given even though it equals the field's default.
      set$0 |= (byte) 0b10;
      return this;
    }

    @Override
    public LicenseDailyUsage.Builder audience(Licensee audience) {
      if (audience == null) {
        throw new NullPointerException("Null audience");
      }
      this.audience = audience;
      return this;
    }

    @Override
    public LicenseDailyUsage.Builder enterprise(LicenseEnterprise enterprise) {
      if (enterprise == null) {
        throw new NullPointerException("Null enterprise");
      }
      this.enterprise = enterprise;
      return this;
    }

    /**
     * Creates the map builder on first use. After toBuilder, it first copies the stored map into
     * the new builder and then drops that map, so build reads only the builder and keeps the old
     * entries together with any added ones.
     */
    @Override
    ImmutableMap.Builder<String, Object> additionalClaimsBuilder() {
      if (additionalClaimsBuilder == null) {
        if (additionalClaims == null) {
          additionalClaimsBuilder = ImmutableMap.builder();
        } else {
          additionalClaimsBuilder = ImmutableMap.builder();
          additionalClaimsBuilder.putAll(additionalClaims);
          additionalClaims = null;
        }
      }
      return additionalClaimsBuilder;
    }

    @Override
    public LicenseDailyUsage build() {
      // A map builder takes priority over a stored map, and with neither the claims default to an
      // empty map, so a built record never holds null here. buildOrThrow throws
      // IllegalArgumentException if one key was put twice.
      if (additionalClaimsBuilder != null) {
        additionalClaims = additionalClaimsBuilder.buildOrThrow();
      } else if (additionalClaims == null) {
        additionalClaims = ImmutableMap.of();
      }
      // Example: if every setter ran except trial, set$0 is 0b01 and all references are set, so
      // only the bit test fails and the message reads "Missing required properties: trial".
      if (set$0 != 0b11
          || id == null
          || issuer == null
          || subject == null
          || issueDate == null
          || expirationDate == null
          || notBeforeDate == null
          || audience == null
          || enterprise == null) {
        // Names are appended in declaration order, each with a leading space, so every missing
        // property is reported in one exception instead of only the first.
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 0b1) == 0) {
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
        if ((set$0 & 0b10) == 0) {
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
      return new AutoValue_LicenseDailyUsage(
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
  }

}
