/*
 * Holds an immutable set of license claims, including a list of entitlements, and writes them to
 * JSON through the Jackson annotations on its accessors. Extra entries in additionalClaims are
 * written as top-level properties. Instances come only from the nested Builder's build(), which
 * requires every named property and fills in an empty extra-claims map when none was given.
 * toBuilder() copies an instance into a Builder for editing, and equals and hashCode cover all
 * eight properties.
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

final class AutoValue_LicenseClaimsV3 extends LicenseClaimsV3 {
    private final String jti;
    private final String iss;
    private final Set<String> aud;
    private final long iat;
    private final long exp;
    private final long nbf;
    private final List<Entitlement> entitlements;
    private final ImmutableMap<String, Object> additionalClaims;

    /**
     * Reached only through build(), which has already ensured that no argument is null. The list,
     * set and map are stored by plain assignment, with no copy made here.
     */
    private AutoValue_LicenseClaimsV3(
            String jti,
            String iss,
            Set<String> aud,
            long iat,
            long exp,
            long nbf,
            List<Entitlement> entitlements,
            ImmutableMap<String, Object> additionalClaims) {
        this.jti = jti;
        this.iss = iss;
        this.aud = aud;
        this.iat = iat;
        this.exp = exp;
        this.nbf = nbf;
        this.entitlements = entitlements;
        this.additionalClaims = additionalClaims;
    }

    @Override
    @JsonProperty("jti")
    public String jti() {
        return jti;
    }

    @Override
    @JsonProperty("iss")
    public String iss() {
        return iss;
    }

    /**
     * A single audience is written as a bare JSON string, and two or more are written as an array.
     */
    @Override
    @JsonFormat(with = JsonFormat.Feature.WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED)
    @JsonProperty("aud")
    public Set<String> aud() {
        return aud;
    }

    @Override
    @JsonProperty("iat")
    public long iat() {
        return iat;
    }

    @Override
    @JsonProperty("exp")
    public long exp() {
        return exp;
    }

    @Override
    @JsonProperty("nbf")
    public long nbf() {
        return nbf;
    }

    @Override
    @JsonProperty("entitlements")
    public List<Entitlement> entitlements() {
        return entitlements;
    }

    /**
     * Map entries are written as sibling top-level JSON properties, not under an additionalClaims
     * key.
     */
    @Override
    @JsonAnyGetter
    public ImmutableMap<String, Object> additionalClaims() {
        return additionalClaims;
    }

    @Override
    public String toString() {
        return "LicenseClaimsV3{jti=" + jti + ", iss=" + iss + ", aud=" + aud + ", iat=" + iat + ", exp=" + exp
                + ", nbf=" + nbf + ", entitlements=" + entitlements + ", additionalClaims=" + additionalClaims + "}";
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any LicenseClaimsV3 and compares through its accessors. The entitlements list is
        // compared with List.equals, so element order matters.
        if (o instanceof LicenseClaimsV3 that) {
            return jti.equals(that.jti())
                    && iss.equals(that.iss())
                    && aud.equals(that.aud())
                    && iat == that.iat()
                    && exp == that.exp()
                    && nbf == that.nbf()
                    && entitlements.equals(that.entitlements())
                    && additionalClaims.equals(that.additionalClaims());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Same multiply-by-1000003-then-xor scheme for every field. Each long is folded to an int
        // as Long.hashCode does, and overflow wraps.
        int h = 1;
        h *= 1000003;
        h ^= jti.hashCode();
        h *= 1000003;
        h ^= iss.hashCode();
        h *= 1000003;
        h ^= aud.hashCode();
        h *= 1000003;
        h ^= (int) (iat >>> 32 ^ iat);
        h *= 1000003;
        h ^= (int) (exp >>> 32 ^ exp);
        h *= 1000003;
        h ^= (int) (nbf >>> 32 ^ nbf);
        h *= 1000003;
        h ^= entitlements.hashCode();
        h *= 1000003;
        h ^= additionalClaims.hashCode();
        return h;
    }

    /**
     * The copy builder already counts every property as set, so build() can be called right away.
     */
    @Override
    public LicenseClaimsV3.Builder toBuilder() {
        return new AutoValue_LicenseClaimsV3.Builder(this);
    }

    static final class Builder extends LicenseClaimsV3.Builder {
        private @Nullable String jti;
        private @Nullable String iss;
        private @Nullable Set<String> aud;
        private long iat;
        private long exp;
        private long nbf;
        private @Nullable List<Entitlement> entitlements;
        /**
         * Either this builder or the additionalClaims map carries the extra claims, never both
         * once additionalClaimsBuilder() has run.
         */
        private ImmutableMap.@Nullable Builder<String, Object> additionalClaimsBuilder;
        private @Nullable ImmutableMap<String, Object> additionalClaims;
        // bit mask of the primitive properties that have been set: iat, exp, nbf
        private byte setFlags;
        Builder() {
        }
        Builder(LicenseClaimsV3 source) {
            jti = source.jti();
            iss = source.iss();
            aud = source.aud();
            iat = source.iat();
            exp = source.exp();
            nbf = source.nbf();
            entitlements = source.entitlements();
            additionalClaims = source.additionalClaims();
            // 7 is binary 111, for iat, exp and nbf, the only primitives this type has.
            setFlags = 7;
        }
        @Override
        public LicenseClaimsV3.Builder jti(String jti) {
            if (jti == null) {
                throw new NullPointerException("Null jti");
            }
            this.jti = jti;
            return this;
        }

        @Override
        public LicenseClaimsV3.Builder iss(String iss) {
            if (iss == null) {
                throw new NullPointerException("Null iss");
            }
            this.iss = iss;
            return this;
        }

        @Override
        public LicenseClaimsV3.Builder aud(Set<String> aud) {
            if (aud == null) {
                throw new NullPointerException("Null aud");
            }
            this.aud = aud;
            return this;
        }

        /**
         * setFlags bit 1 stands for iat. exp and nbf use bits 2 and 4.
         */
        @Override
        public LicenseClaimsV3.Builder iat(long iat) {
            this.iat = iat;
            setFlags |= 1;
            return this;
        }

        @Override
        public LicenseClaimsV3.Builder exp(long exp) {
            this.exp = exp;
            setFlags |= 2;
            return this;
        }

        @Override
        public LicenseClaimsV3.Builder nbf(long nbf) {
            this.nbf = nbf;
            setFlags |= 4;
            return this;
        }

        @Override
        public LicenseClaimsV3.Builder entitlements(List<Entitlement> entitlements) {
            // An empty list passes this check. Only null is refused.
            if (entitlements == null) {
                throw new NullPointerException("Null entitlements");
            }
            this.entitlements = entitlements;
            return this;
        }

        /**
         * Lazily creates the map builder, seeding it from any map carried over by toBuilder() and
         * clearing that map, so build() reads the extra claims from a single source.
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
        public LicenseClaimsV3 build() {
            // Duplicate keys added through the builder make buildOrThrow throw
            // IllegalArgumentException. With no builder and no map, the empty map is used.
            if (additionalClaimsBuilder != null) {
                additionalClaims = additionalClaimsBuilder.buildOrThrow();
            } else if (additionalClaims == null) {
                additionalClaims = ImmutableMap.of();
            }
            // For example, if only nbf was set, setFlags is 4, not 7, so iat and exp are reported
            // missing.
            if (setFlags != 7
                    || jti == null
                    || iss == null
                    || aud == null
                    || entitlements == null) {
                // Builds the list of absent names in declaration order, so the message names every
                // gap at once.
                StringBuilder missing = new StringBuilder();
                if (jti == null) {
                    missing.append(" jti");
                }
                if (iss == null) {
                    missing.append(" iss");
                }
                if (aud == null) {
                    missing.append(" aud");
                }
                if ((setFlags & 1) == 0) {
                    missing.append(" iat");
                }
                if ((setFlags & 2) == 0) {
                    missing.append(" exp");
                }
                if ((setFlags & 4) == 0) {
                    missing.append(" nbf");
                }
                if (entitlements == null) {
                    missing.append(" entitlements");
                }
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new AutoValue_LicenseClaimsV3(
                    jti,
                    iss,
                    aud,
                    iat,
                    exp,
                    nbf,
                    entitlements,
                    additionalClaims);
        }
    }
}
