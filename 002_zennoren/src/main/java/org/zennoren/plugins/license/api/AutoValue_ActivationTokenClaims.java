/*
 * Implements ActivationTokenClaims as an immutable holder, together with a mutable Builder that
 * constructs it. Each builder setter rejects null references, and a bitmask records which of the
 * three long timestamps were given. build() checks both before calling the private constructor, so
 * every instance has non-null fields, and equals, hashCode and toString therefore read those
 * fields without null checks. toBuilder() seeds a new builder from an existing instance so that a
 * changed copy can be built.
 */
package org.zennoren.plugins.license.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Set;

import org.zennoren.plugins.license.api.claims.Entitlement;
import org.jspecify.annotations.Nullable;

final class AutoValue_ActivationTokenClaims extends ActivationTokenClaims {

  private final String iss;

  private final Set<String> aud;

  private final long iat;

  private final long exp;

  private final long nbf;

  private final List<Entitlement> entitlements;

  private final ImmutableMap<String, Object> additionalClaims;

  private AutoValue_ActivationTokenClaims(
      String iss, 
      Set<String> aud, 
      long iat, 
      long exp, 
      long nbf, 
      List<Entitlement> entitlements, 
      ImmutableMap<String, Object> additionalClaims) {
    this.iss = iss;
    this.aud = aud;
    this.iat = iat;
    this.exp = exp;
    this.nbf = nbf;
    this.entitlements = entitlements;
    this.additionalClaims = additionalClaims;
  }

  @JsonProperty(value = "iss")
  @Override
  public String iss() {
    return iss;
  }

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

  @JsonProperty(value = "entitlements")
  @Override
  public List<Entitlement> entitlements() {
    return entitlements;
  }

  @JsonAnyGetter
  @Override
  public ImmutableMap<String, Object> additionalClaims() {
    return additionalClaims;
  }

  @Override
  public String toString() {
    return "ActivationTokenClaims{"
        + "iss=" + iss
        + ", aud=" + aud
        + ", iat=" + iat
        + ", exp=" + exp
        + ", nbf=" + nbf
        + ", entitlements=" + entitlements
        + ", additionalClaims=" + additionalClaims
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ActivationTokenClaims, not only this class, and reads the other object through
    // its accessors.
    if (o instanceof ActivationTokenClaims) {
      ActivationTokenClaims that = (ActivationTokenClaims) o;
      return this.iss.equals(that.iss())
          && this.aud.equals(that.aud())
          && this.iat == that.iat()
          && this.exp == that.exp()
          && this.nbf == that.nbf()
          && this.entitlements.equals(that.entitlements())
          && this.additionalClaims.equals(that.additionalClaims());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and XORs in one field. For a long, its high and low 32-bit
    // halves are XORed first, so iat = 4294967297 (high half 1, low half 1) contributes 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= iss.hashCode();
    h$ *= 1000003;
    h$ ^= aud.hashCode();
    h$ *= 1000003;
    h$ ^= (int) ((iat >>> 32) ^ iat);
    h$ *= 1000003;
    h$ ^= (int) ((exp >>> 32) ^ exp);
    h$ *= 1000003;
    h$ ^= (int) ((nbf >>> 32) ^ nbf);
    h$ *= 1000003;
    h$ ^= entitlements.hashCode();
    h$ *= 1000003;
    h$ ^= additionalClaims.hashCode();
    return h$;
  }

  @Override
  public ActivationTokenClaims.Builder toBuilder() {
    return new Builder(this);
  }

  static final class Builder extends ActivationTokenClaims.Builder {
    private @Nullable String iss;
    private @Nullable Set<String> aud;
    private long iat;
    private long exp;
    private long nbf;
    private @Nullable List<Entitlement> entitlements;
    private ImmutableMap.@Nullable Builder<String, Object> additionalClaimsMapBuilder;
    private @Nullable ImmutableMap<String, Object> additionalClaims;
    /**
     * A long field has no null to show it is unset, so bit 1 marks iat, bit 2 exp and bit 4 nbf; a
     * value of 7 means all three were given.
     */
    private byte set$0;
    Builder() {
    }
    /**
     * Takes the instance's references as they are and sets all three timestamp bits, so build()
     * accepts the copy without further calls.
     */
    Builder(ActivationTokenClaims source) {
      this.iss = source.iss();
      this.aud = source.aud();
      this.iat = source.iat();
      this.exp = source.exp();
      this.nbf = source.nbf();
      this.entitlements = source.entitlements();
      // The finished map is kept as it is; it moves into a map builder only if
      // additionalClaimsBuilder() is called later.
      this.additionalClaims = source.additionalClaims();
      set$0 = (byte) 7;
    }
    @Override
    public ActivationTokenClaims.Builder iss(String iss) {
      if (iss == null) {
        throw new NullPointerException("Null iss");
      }
      this.iss = iss;
      return this;
    }
    @Override
    public ActivationTokenClaims.Builder aud(Set<String> aud) {
      if (aud == null) {
        throw new NullPointerException("Null aud");
      }
      this.aud = aud;
      return this;
    }
    @Override
    public ActivationTokenClaims.Builder iat(long iat) {
      this.iat = iat;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public ActivationTokenClaims.Builder exp(long exp) {
      this.exp = exp;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public ActivationTokenClaims.Builder nbf(long nbf) {
      this.nbf = nbf;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public ActivationTokenClaims.Builder entitlements(List<Entitlement> entitlements) {
      if (entitlements == null) {
        throw new NullPointerException("Null entitlements");
      }
      this.entitlements = entitlements;
      return this;
    }
    @Override
    ImmutableMap.Builder<String, Object> additionalClaimsBuilder() {
      // Created on first use. When this builder came from toBuilder(), the existing map is copied
      // in and the field is cleared, so build() takes its result from the map builder alone.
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
    public ActivationTokenClaims build() {
      // Once a map builder exists it takes priority over the held map, and buildOrThrow throws
      // IllegalArgumentException if a key was put twice. With no extra claims at all, the result
      // is an empty map.
      if (additionalClaimsMapBuilder != null) {
        additionalClaims = additionalClaimsMapBuilder.buildOrThrow();
      } else if (additionalClaims == null) {
        additionalClaims = ImmutableMap.of();
      }
      // Passes only when all three timestamp bits are set and no required reference is null.
      if (set$0 == 7
          && iss != null
          && aud != null
          && entitlements != null) {
        return new AutoValue_ActivationTokenClaims(
            this.iss,
            this.aud,
            this.iat,
            this.exp,
            this.nbf,
            this.entitlements,
            this.additionalClaims);
      }
      // Lists every missing property in declaration order. For example, a builder given only iss,
      // aud and iat throws "Missing required properties: exp nbf entitlements".
      StringBuilder missing = new StringBuilder();
      if (iss == null) {
        missing.append(" iss");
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
      if (entitlements == null) {
        missing.append(" entitlements");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
