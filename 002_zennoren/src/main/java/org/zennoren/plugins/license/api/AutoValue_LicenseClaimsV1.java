/*
 * Implements LicenseClaimsV1 as an immutable holder of jti, iss, sub, aud, the three long
 * timestamps iat, exp and nbf, a trial flag, a Licensee recipient, EnterpriseClaimsV1 claims and a
 * map of extra claims, together with a Builder that constructs it. Each setter rejects a null
 * reference, and a bitmask tracks the four primitive properties. build() produces an instance only
 * after every property except the extra-claims map has been given, so equals, hashCode and
 * toString read the fields without null checks. The JSON annotations on the accessors decide how
 * an instance is written, and toBuilder() seeds a builder for a changed copy.
 */
package org.zennoren.plugins.license.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import java.util.Set;

import org.zennoren.plugins.license.api.claims.EnterpriseClaimsV1;
import org.jspecify.annotations.Nullable;

final class AutoValue_LicenseClaimsV1 extends LicenseClaimsV1 {

  private final String jti;

  private final String iss;

  private final String sub;

  private final Set<String> aud;

  private final long iat;

  private final long exp;

  private final long nbf;

  private final boolean trial;

  private final Licensee recipient;

  private final EnterpriseClaimsV1 enterprise;

  private final ImmutableMap<String, Object> additionalClaims;

  private AutoValue_LicenseClaimsV1(
      String jti, 
      String iss, 
      String sub, 
      Set<String> aud, 
      long iat, 
      long exp, 
      long nbf, 
      boolean trial, 
      Licensee recipient, 
      EnterpriseClaimsV1 enterprise, 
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

  @JsonProperty(value = "jti")
  @Override
  public String jti() {
    return jti;
  }

  @JsonProperty(value = "iss")
  @Override
  public String iss() {
    return iss;
  }

  @JsonProperty(value = "sub")
  @Override
  public String sub() {
    return sub;
  }

  /**
   * A single audience is written as a bare string rather than as a one-element array.
   */
  @JsonFormat(with = JsonFormat.Feature.WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED)
  @JsonProperty(value = "aud")
  @Override
  public Set<String> aud() {
    return aud;
  }

  @JsonProperty(value = "iat")
  @Override
  public long iat() {
    return iat;
  }

  @JsonProperty(value = "exp")
  @Override
  public long exp() {
    return exp;
  }

  @JsonProperty(value = "nbf")
  @Override
  public long nbf() {
    return nbf;
  }

  @JsonProperty(value = "trial")
  @Override
  public boolean trial() {
    return trial;
  }

  @JsonProperty(value = "/recipient")
  @Override
  public Licensee recipient() {
    return recipient;
  }

  @JsonProperty(value = "enterprise")
  @Override
  public EnterpriseClaimsV1 enterprise() {
    return enterprise;
  }

  /**
   * Extra claims are written as top-level keys next to the named ones, not nested under a key of
   * their own.
   */
  @JsonAnyGetter
  @Override
  public ImmutableMap<String, Object> additionalClaims() {
    return additionalClaims;
  }

  @Override
  public String toString() {
    return "LicenseClaimsV1{"
        + "jti=" + jti
        + ", iss=" + iss
        + ", sub=" + sub
        + ", aud=" + aud
        + ", iat=" + iat
        + ", exp=" + exp
        + ", nbf=" + nbf
        + ", trial=" + trial
        + ", recipient=" + recipient
        + ", enterprise=" + enterprise
        + ", additionalClaims=" + additionalClaims
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Any LicenseClaimsV1 can compare equal. Fields are compared through the other object's
    // accessors, and recipient and enterprise rely on the equals of Licensee and
    // EnterpriseClaimsV1.
    if (o instanceof LicenseClaimsV1) {
      LicenseClaimsV1 that = (LicenseClaimsV1) o;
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
    // Multiplies by 1000003 and XORs in one field at each step. A boolean contributes 1231 for
    // true and 1237 for false, the values Boolean.hashCode uses, so two instances that differ only
    // in trial get different hashes.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= jti.hashCode();
    h$ *= 1000003;
    h$ ^= iss.hashCode();
    h$ *= 1000003;
    h$ ^= sub.hashCode();
    h$ *= 1000003;
    h$ ^= aud.hashCode();
    h$ *= 1000003;
    h$ ^= (int) ((iat >>> 32) ^ iat);
    h$ *= 1000003;
    h$ ^= (int) ((exp >>> 32) ^ exp);
    h$ *= 1000003;
    h$ ^= (int) ((nbf >>> 32) ^ nbf);
    h$ *= 1000003;
    h$ ^= trial ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= recipient.hashCode();
    h$ *= 1000003;
    h$ ^= enterprise.hashCode();
    h$ *= 1000003;
    h$ ^= additionalClaims.hashCode();
    return h$;
  }

  @Override
  public LicenseClaimsV1.Builder toBuilder() {
    return new Builder(this);
  }

  static final class Builder extends LicenseClaimsV1.Builder {
    private @Nullable String jti;
    private @Nullable String iss;
    private @Nullable String sub;
    private @Nullable Set<String> aud;
    private long iat;
    private long exp;
    private long nbf;
    private boolean trial;
    private @Nullable Licensee recipient;
    private @Nullable EnterpriseClaimsV1 enterprise;
    private ImmutableMap.@Nullable Builder<String, Object> additionalClaimsMapBuilder;
    private @Nullable ImmutableMap<String, Object> additionalClaims;
    /**
     * Bits 1, 2, 4 and 8 mark iat, exp, nbf and trial as set, and 15 means all four. For example,
     * calling only iat and trial gives 1 | 8 = 9, and build() then reports exp and nbf among the
     * missing properties.
     */
    private byte set$0;
    Builder() {
    }
    /**
     * Starts from a complete instance: the references are taken as they are and all four primitive
     * bits are set, so build() succeeds without further calls.
     */
    Builder(LicenseClaimsV1 source) {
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
      set$0 = (byte) 15;
    }
    @Override
    public LicenseClaimsV1.Builder jti(String jti) {
      if (jti == null) {
        throw new NullPointerException("Null jti");
      }
      this.jti = jti;
      return this;
    }
    @Override
    public LicenseClaimsV1.Builder iss(String iss) {
      if (iss == null) {
        throw new NullPointerException("Null iss");
      }
      this.iss = iss;
      return this;
    }
    @Override
    public LicenseClaimsV1.Builder sub(String sub) {
      if (sub == null) {
        throw new NullPointerException("Null sub");
      }
      this.sub = sub;
      return this;
    }
    @Override
    public LicenseClaimsV1.Builder aud(Set<String> aud) {
      if (aud == null) {
        throw new NullPointerException("Null aud");
      }
      this.aud = aud;
      return this;
    }
    @Override
    public LicenseClaimsV1.Builder iat(long iat) {
      this.iat = iat;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public LicenseClaimsV1.Builder exp(long exp) {
      this.exp = exp;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public LicenseClaimsV1.Builder nbf(long nbf) {
      this.nbf = nbf;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public LicenseClaimsV1.Builder trial(boolean trial) {
      this.trial = trial;
      set$0 |= (byte) 8;
      return this;
    }
    @Override
    public LicenseClaimsV1.Builder recipient(Licensee recipient) {
      if (recipient == null) {
        throw new NullPointerException("Null recipient");
      }
      this.recipient = recipient;
      return this;
    }
    @Override
    public LicenseClaimsV1.Builder enterprise(EnterpriseClaimsV1 enterprise) {
      if (enterprise == null) {
        throw new NullPointerException("Null enterprise");
      }
      this.enterprise = enterprise;
      return this;
    }
    @Override
    ImmutableMap.Builder<String, Object> additionalClaimsBuilder() {
      // Creates the map builder lazily. If this builder came from toBuilder(), the existing map is
      // copied in and then cleared, so only the map builder feeds build().
      if (additionalClaimsMapBuilder == null) {
        if (additionalClaims == null) {
          additionalClaimsMapBuilder = ImmutableMap.builder();
        } else {
          additionalClaimsMapBuilder = ImmutableMap.builder();
          additionalClaimsMapBuilder.putAll(additionalClaims);
          additionalClaims = null;
        }
      }
      return additionalClaimsMapBuilder;
    }
    @Override
    public LicenseClaimsV1 build() {
      // The map is resolved before the required-property check. A key put twice therefore makes
      // buildOrThrow throw IllegalArgumentException even when other properties are also missing.
      if (additionalClaimsMapBuilder != null) {
        additionalClaims = additionalClaimsMapBuilder.buildOrThrow();
      } else if (additionalClaims == null) {
        additionalClaims = ImmutableMap.of();
      }
      // Succeeds only when all four primitive bits are set and all six required references are
      // non-null.
      if (set$0 == 15
          && jti != null
          && iss != null
          && sub != null
          && aud != null
          && recipient != null
          && enterprise != null) {
        return new AutoValue_LicenseClaimsV1(
            this.jti,
            this.iss,
            this.sub,
            this.aud,
            this.iat,
            this.exp,
            this.nbf,
            this.trial,
            this.recipient,
            this.enterprise,
            this.additionalClaims);
      }
      // Names every missing property in declaration order. For example, a fresh builder given only
      // jti and trial throws "Missing required properties: iss sub aud iat exp nbf recipient
      // enterprise".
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
      if ((set$0 & 1) == 0) {
        missing.append(" iat");
      }
      if ((set$0 & 2) == 0) {
        missing.append(" exp");
      }
      if ((set$0 & 4) == 0) {
        missing.append(" nbf");
      }
      if ((set$0 & 8) == 0) {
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
  }

}
