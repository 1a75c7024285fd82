/*
 * Holds one immutable set of license claims and maps it to JSON through Jackson annotations. It
 * carries the token fields jti, iss, sub, aud, iat, exp and nbf, plus a trial flag, the recipient
 * licensee, the enterprise claims and a map of extra claims whose entries are written as top-level
 * keys. Instances come only from the nested Builder, whose build step checks that every property
 * was given before it calls the private constructor. toBuilder copies an instance into a new
 * Builder so callers can change a few fields and build again. equals and hashCode cover all eleven
 * properties.
 */
package org.zennoren.plugins.license.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import java.util.Set;

import org.zennoren.plugins.license.api.claims.EnterpriseClaimsV4;
import org.jspecify.annotations.Nullable;

/**
 * Every reference field is non-null once constructed, because only Builder.build calls the private
 * constructor and it rejects missing values first. equals and hashCode rely on that and call
 * methods on the fields without null checks.
 */
final class AutoValue_LicenseClaimsV4 extends LicenseClaimsV4 {
  private final String jti;
  private final String iss;
  private final String sub;
  private final Set<String> aud;
  private final long iat;
  private final long exp;
  private final long nbf;
  private final boolean trial;
  private final Licensee recipient;
  private final EnterpriseClaimsV4 enterprise;
  private final ImmutableMap<String, Object> additionalClaims;

  private AutoValue_LicenseClaimsV4(
      String jti,
      String iss,
      String sub,
      Set<String> aud,
      long iat,
      long exp,
      long nbf,
      boolean trial,
      Licensee recipient,
      EnterpriseClaimsV4 enterprise,
      ImmutableMap<String, Object> additionalClaims) {
    this.jti = jti;
    this.iss = iss;
    this.sub = sub;
    this.aud = aud;
    this.iat = iat;
    this.exp = exp;
    this.nbf = nbf;
    this.trial = trial;
    this.recipient = recipient;
    this.enterprise = enterprise;
    this.additionalClaims = additionalClaims;
  }

  @JsonProperty("jti")
  @Override
  public String jti() {
    return jti;
  }

  @JsonProperty("iss")
  @Override
  public String iss() {
    return iss;
  }

  @JsonProperty("sub")
  @Override
  public String sub() {
    return sub;
  }

  /**
   * With WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED, a one-element audience such as {"x"} is written as
   * "aud":"x", while a set of two or more stays a JSON array.
   */
  @JsonProperty("aud")
  @JsonFormat(with = JsonFormat.Feature.WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED)
  @Override
  public Set<String> aud() {
    return aud;
  }

  @JsonProperty("iat")
  @Override
  public long iat() {
    return iat;
  }

  @JsonProperty("exp")
  @Override
  public long exp() {
    return exp;
  }

  @JsonProperty("nbf")
  @Override
  public long nbf() {
    return nbf;
  }

  @JsonProperty("trial")
  @Override
  public boolean trial() {
    return trial;
  }

  /**
   * The recipient is written under the key "/recipient", slash included, not under "recipient".
   */
  @JsonProperty("/recipient")
  @Override
  public Licensee recipient() {
    return recipient;
  }

  @JsonProperty("enterprise")
  @Override
  public EnterpriseClaimsV4 enterprise() {
    return enterprise;
  }

  /**
   * JsonAnyGetter writes each map entry as its own JSON key beside the named properties, rather
   * than nesting the entries under an additionalClaims key.
   */
  @JsonAnyGetter
  @Override
  public ImmutableMap<String, Object> additionalClaims() {
    return additionalClaims;
  }

  @Override
  public String toString() {
    return "LicenseClaimsV4{"
        + "jti=" + jti + ", "
        + "iss=" + iss + ", "
        + "sub=" + sub + ", "
        + "aud=" + aud + ", "
        + "iat=" + iat + ", "
        + "exp=" + exp + ", "
        + "nbf=" + nbf + ", "
        + "trial=" + trial + ", "
        + "recipient=" + recipient + ", "
        + "enterprise=" + enterprise + ", "
        + "additionalClaims=" + additionalClaims
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any LicenseClaimsV4, not only this class, and reads the other side through its
    // accessors, so an instance of another subclass with the same values compares equal.
    if (o instanceof LicenseClaimsV4) {
      LicenseClaimsV4 that = (LicenseClaimsV4) o;
      return this.jti.equals(that.jti())
          && this.iss.equals(that.iss())
          && this.sub.equals(that.sub())
          && this.aud.equals(that.aud())
          && this.iat == that.iat()
          && this.exp == that.exp()
          && this.nbf == that.nbf()
          && this.trial == that.trial()
          && this.recipient.equals(that.recipient())
          && this.enterprise.equals(that.enterprise())
          && this.additionalClaims.equals(that.additionalClaims());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Before each field the running value is multiplied by 1000003 and then XORed with that
    // field's hash, so the order of the fields changes the result.
    int h = 1;
    h *= 1000003;
    h ^= this.jti.hashCode();
    h *= 1000003;
    h ^= this.iss.hashCode();
    h *= 1000003;
    h ^= this.sub.hashCode();
    h *= 1000003;
    h ^= this.aud.hashCode();
    h *= 1000003;
    // Folds the 64-bit value into 32 bits the way Long.hashCode does. For iat = 4294967297
    // (2^32+1), the high word 1 XOR the low word 1 gives 0.
    h ^= (int) ((this.iat >>> 32) ^ this.iat);
    h *= 1000003;
    h ^= (int) ((this.exp >>> 32) ^ this.exp);
    h *= 1000003;
    h ^= (int) ((this.nbf >>> 32) ^ this.nbf);
    h *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
    h ^= this.trial ? 1231 : 1237;
    h *= 1000003;
    h ^= this.recipient.hashCode();
    h *= 1000003;
    h ^= this.enterprise.hashCode();
    h *= 1000003;
    h ^= this.additionalClaims.hashCode();
    return h;
  }

  @Override
  public LicenseClaimsV4.Builder toBuilder() {
    return new AutoValue_LicenseClaimsV4.Builder(this);
  }

  /**
   * Reference properties stay null until a setter runs, and build checks them. The four primitive
   * properties have no null state, so the bits of set$0 record whether they were given.
   */
  static final class Builder extends LicenseClaimsV4.Builder {
    private @Nullable String jti;
    private @Nullable String iss;
    private @Nullable String sub;
    private @Nullable Set<String> aud;
    private long iat;
    private long exp;
    private long nbf;
    private boolean trial;
    private @Nullable Licensee recipient;
    private @Nullable EnterpriseClaimsV4 enterprise;
    private ImmutableMap.@Nullable Builder<String, Object> additionalClaimsBuilder;
    private @Nullable ImmutableMap<String, Object> additionalClaims;
    /**
     * Bit 0 is iat, bit 1 is exp, bit 2 is nbf and bit 3 is trial; all four given gives 0b1111.
     */
    private byte set$0;

    Builder() {
    }

    /**
     * Copies every property from source and marks all four primitive bits, so build succeeds
     * without any setter call. The extra claims stay a finished map until additionalClaimsBuilder
     * is called.
     */
    Builder(LicenseClaimsV4 source) {
      this.jti = source.jti();
      this.iss = source.iss();
      this.sub = source.sub();
      this.aud = source.aud();
      this.iat = source.iat();
      this.exp = source.exp();
      this.nbf = source.nbf();
      this.trial = source.trial();
      this.recipient = source.recipient();
      this.enterprise = source.enterprise();
      this.additionalClaims = source.additionalClaims();
      set$0 = (byte) 0b1111;
    }

    @Override
    public LicenseClaimsV4.Builder jti(String jti) {
      // A null is rejected at once. jti therefore shows up as missing in build only when this
      // setter was never called.
      if (jti == null) {
        throw new NullPointerException("Null jti");
      }
      this.jti = jti;
      return this;
    }

    @Override
    public LicenseClaimsV4.Builder iss(String iss) {
      if (iss == null) {
        throw new NullPointerException("Null iss");
      }
      this.iss = iss;
      return this;
    }

    @Override
    public LicenseClaimsV4.Builder sub(String sub) {
      if (sub == null) {
        throw new NullPointerException("Null sub");
      }
      this.sub = sub;
      return this;
    }

    @Override
    public LicenseClaimsV4.Builder aud(Set<String> aud) {
      if (aud == null) {
        throw new NullPointerException("Null aud");
      }
      this.aud = aud;
      return this;
    }

    @Override
    public LicenseClaimsV4.Builder iat(long iat) {
      this.iat = iat;
      // Records that iat was given, since 0 is both the default and a value a caller may pass.
      set$0 |= (byte) 0b1;
      return this;
    }

    @Override
    public LicenseClaimsV4.Builder exp(long exp) {
      this.exp = exp;
      set$0 |= (byte) 0b10;
      return this;
    }

    @Override
    public LicenseClaimsV4.Builder nbf(long nbf) {
      this.nbf = nbf;
      set$0 |= (byte) 0b100;
      return this;
    }

    @Override
    public LicenseClaimsV4.Builder trial(boolean trial) {
      this.trial = trial;
      set$0 |= (byte) 0b1000;
      return this;
    }

    @Override
    public LicenseClaimsV4.Builder recipient(Licensee recipient) {
      if (recipient == null) {
        throw new NullPointerException("Null recipient");
      }
      this.recipient = recipient;
      return this;
    }

    @Override
    public LicenseClaimsV4.Builder enterprise(EnterpriseClaimsV4 enterprise) {
      if (enterprise == null) {
        throw new NullPointerException("Null enterprise");
      }
      this.enterprise = enterprise;
      return this;
    }

    /**
     * Creates the map builder on first use. After toBuilder, it seeds the new builder with the
     * copied map and then drops that map, so build reads only the builder and keeps the earlier
     * entries together with new ones.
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
    public LicenseClaimsV4 build() {
      // A map builder takes priority over a stored map. With neither, the claims default to an
      // empty map, so a built instance never holds null here. buildOrThrow throws
      // IllegalArgumentException if the same key was put twice.
      if (additionalClaimsBuilder != null) {
        additionalClaims = additionalClaimsBuilder.buildOrThrow();
      } else if (additionalClaims == null) {
        additionalClaims = ImmutableMap.of();
      }
      // Example: with only iat and exp given and jti null, set$0 is 0b0011, so this check fails
      // and the message reads "Missing required properties: jti nbf trial".
      if (set$0 != 0b1111
          || jti == null
          || iss == null
          || sub == null
          || aud == null
          || recipient == null
          || enterprise == null) {
        StringBuilder missing = new StringBuilder();
        if (jti == null) {
          missing.append(" jti");
        }
        if (iss == null) {
          missing.append(" iss");
        }
        if (sub == null) {
          missing.append(" sub");
        }
        if (aud == null) {
          missing.append(" aud");
        }
        if ((set$0 & 0b1) == 0) {
          missing.append(" iat");
        }
        if ((set$0 & 0b10) == 0) {
          missing.append(" exp");
        }
        if ((set$0 & 0b100) == 0) {
          missing.append(" nbf");
        }
        if ((set$0 & 0b1000) == 0) {
          missing.append(" trial");
        }
        if (recipient == null) {
          missing.append(" recipient");
        }
        if (enterprise == null) {
          missing.append(" enterprise");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LicenseClaimsV4(
          jti,
          iss,
          sub,
          aud,
          iat,
          exp,
          nbf,
          trial,
          recipient,
          enterprise,
          additionalClaims);
    }
  }

}
