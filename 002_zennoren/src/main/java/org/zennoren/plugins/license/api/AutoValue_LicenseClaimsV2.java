/*
 * Holds an immutable set of license claims and writes them to JSON through the Jackson annotations
 * on its accessors. Any extra entries in additionalClaims are written as top-level properties.
 * Instances are made only by the nested Builder: callers set each property, may fill the
 * extra-claims map through additionalClaimsBuilder(), then call build(), which checks that every
 * required property was supplied before calling the private constructor. toBuilder() loads an
 * existing instance back into a Builder so that a changed copy can be built. equals and hashCode
 * take every property into account, including the extra-claims map.
 */
package org.zennoren.plugins.license.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import java.util.Set;

import org.zennoren.plugins.license.api.claims.EnterpriseClaimsV2;
import org.jspecify.annotations.Nullable;

final class AutoValue_LicenseClaimsV2 extends LicenseClaimsV2 {
    private final String jti;
    private final String iss;
    private final String sub;
    private final Set<String> aud;
    private final long iat;
    private final long exp;
    private final long nbf;
    private final boolean trial;
    private final Licensee recipient;
    private final EnterpriseClaimsV2 enterprise;
    private final ImmutableMap<String, Object> additionalClaims;

    /**
     * Private, so build() is the only caller, and it has already rejected every missing or null
     * value. The set and map are stored by plain assignment, with no copy made here.
     */
    private AutoValue_LicenseClaimsV2(
            String jti,
            String iss,
            String sub,
            Set<String> aud,
            long iat,
            long exp,
            long nbf,
            boolean trial,
            Licensee recipient,
            EnterpriseClaimsV2 enterprise,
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

    @Override
    @JsonProperty("sub")
    public String sub() {
        return sub;
    }

    /**
     * With WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED, Jackson writes a one-element audience set as a bare
     * string, e.g. "aud":"x", and writes larger sets as an array.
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
    @JsonProperty("trial")
    public boolean trial() {
        return trial;
    }

    @Override
    @JsonProperty("/recipient")
    public Licensee recipient() {
        return recipient;
    }

    @Override
    @JsonProperty("enterprise")
    public EnterpriseClaimsV2 enterprise() {
        return enterprise;
    }

    @Override
    @JsonAnyGetter
    public ImmutableMap<String, Object> additionalClaims() {
        return additionalClaims;
    }

    @Override
    public String toString() {
        return "LicenseClaimsV2{jti=" + jti + ", iss=" + iss + ", sub=" + sub + ", aud=" + aud + ", iat=" + iat
                + ", exp=" + exp + ", nbf=" + nbf + ", trial=" + trial + ", recipient=" + recipient + ", enterprise="
                + enterprise + ", additionalClaims=" + additionalClaims + "}";
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == this) {
            return true;
        }
        // Matches any LicenseClaimsV2 and reads the other side through its accessors. No null
        // checks are needed on this side because build() never leaves a reference field null.
        if (o instanceof LicenseClaimsV2 that) {
            return jti.equals(that.jti())
                    && iss.equals(that.iss())
                    && sub.equals(that.sub())
                    && aud.equals(that.aud())
                    && iat == that.iat()
                    && exp == that.exp()
                    && nbf == that.nbf()
                    && trial == that.trial()
                    && recipient.equals(that.recipient())
                    && enterprise.equals(that.enterprise())
                    && additionalClaims.equals(that.additionalClaims());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each field is folded in by a multiply by the odd constant 1000003 and then an xor, so
        // the result depends on field order. int overflow simply wraps.
        int h = 1;
        h *= 1000003;
        h ^= jti.hashCode();
        h *= 1000003;
        h ^= iss.hashCode();
        h *= 1000003;
        h ^= sub.hashCode();
        h *= 1000003;
        h ^= aud.hashCode();
        h *= 1000003;
        // Folding the high 32 bits into the low ones gives the same value as Long.hashCode. For
        // example, iat 0x1_0000_0002 contributes 0x3.
        h ^= (int) (iat >>> 32 ^ iat);
        h *= 1000003;
        h ^= (int) (exp >>> 32 ^ exp);
        h *= 1000003;
        h ^= (int) (nbf >>> 32 ^ nbf);
        h *= 1000003;
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        h ^= trial ? 1231 : 1237;
        h *= 1000003;
        h ^= recipient.hashCode();
        h *= 1000003;
        h ^= enterprise.hashCode();
        h *= 1000003;
        h ^= additionalClaims.hashCode();
        return h;
    }

    /**
     * The new Builder starts with every property marked as set, so calling build() on it unchanged
     * gives an instance equal to this one.
     */
    @Override
    public LicenseClaimsV2.Builder toBuilder() {
        return new AutoValue_LicenseClaimsV2.Builder(this);
    }

    /**
     * Reference properties use null to mean "not yet set". The four primitives cannot be null, so
     * setFlags tracks them instead.
     */
    static final class Builder extends LicenseClaimsV2.Builder {
        private @Nullable String jti;
        private @Nullable String iss;
        private @Nullable String sub;
        private @Nullable Set<String> aud;
        private long iat;
        private long exp;
        private long nbf;
        private boolean trial;
        private @Nullable Licensee recipient;
        private @Nullable EnterpriseClaimsV2 enterprise;
        /**
         * At most one of this builder and the additionalClaims map below is non-null after
         * additionalClaimsBuilder() runs. The map holds a value carried over by toBuilder(), and
         * the builder holds entries still being added.
         */
        private ImmutableMap.@Nullable Builder<String, Object> additionalClaimsBuilder;
        private @Nullable ImmutableMap<String, Object> additionalClaims;
        // bit mask of the primitive properties that have been set: iat, exp, nbf, trial
        private byte setFlags;
        Builder() {
        }
        Builder(LicenseClaimsV2 source) {
            jti = source.jti();
            iss = source.iss();
            sub = source.sub();
            aud = source.aud();
            iat = source.iat();
            exp = source.exp();
            nbf = source.nbf();
            trial = source.trial();
            recipient = source.recipient();
            enterprise = source.enterprise();
            additionalClaims = source.additionalClaims();
            // 15 is binary 1111, marking iat, exp, nbf and trial as set, because the source
            // instance always has values for them.
            setFlags = 15;
        }
        @Override
        public LicenseClaimsV2.Builder jti(String jti) {
            // Null is rejected at the setter, so a failure points at the bad call, and build()
            // only has to report properties that were never set.
            if (jti == null) {
                throw new NullPointerException("Null jti");
            }
            this.jti = jti;
            return this;
        }

        @Override
        public LicenseClaimsV2.Builder iss(String iss) {
            if (iss == null) {
                throw new NullPointerException("Null iss");
            }
            this.iss = iss;
            return this;
        }

        @Override
        public LicenseClaimsV2.Builder sub(String sub) {
            if (sub == null) {
                throw new NullPointerException("Null sub");
            }
            this.sub = sub;
            return this;
        }

        @Override
        public LicenseClaimsV2.Builder aud(Set<String> aud) {
            if (aud == null) {
                throw new NullPointerException("Null aud");
            }
            this.aud = aud;
            return this;
        }

        @Override
        public LicenseClaimsV2.Builder iat(long iat) {
            this.iat = iat;
            // Bit value 1 stands for iat. exp, nbf and trial use 2, 4 and 8, and build() tests
            // those same bits.
            setFlags |= 1;
            return this;
        }

        @Override
        public LicenseClaimsV2.Builder exp(long exp) {
            this.exp = exp;
            setFlags |= 2;
            return this;
        }

        @Override
        public LicenseClaimsV2.Builder nbf(long nbf) {
            this.nbf = nbf;
            setFlags |= 4;
            return this;
        }

        @Override
        public LicenseClaimsV2.Builder trial(boolean trial) {
            this.trial = trial;
            setFlags |= 8;
            return this;
        }

        @Override
        public LicenseClaimsV2.Builder recipient(Licensee recipient) {
            if (recipient == null) {
                throw new NullPointerException("Null recipient");
            }
            this.recipient = recipient;
            return this;
        }

        @Override
        public LicenseClaimsV2.Builder enterprise(EnterpriseClaimsV2 enterprise) {
            if (enterprise == null) {
                throw new NullPointerException("Null enterprise");
            }
            this.enterprise = enterprise;
            return this;
        }

        /**
         * Creates the map builder on first use. If a map was carried over from toBuilder(), its
         * entries are copied in first and the map field is cleared, so later additions extend the
         * earlier claims instead of replacing them. Later calls return the same builder.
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
        public LicenseClaimsV2 build() {
            // An open map builder takes precedence over the stored map. buildOrThrow throws
            // IllegalArgumentException if the same key was put twice. When neither a builder nor a
            // map exists, an empty map is used, so the instance never holds a null map.
            if (additionalClaimsBuilder != null) {
                additionalClaims = additionalClaimsBuilder.buildOrThrow();
            } else if (additionalClaims == null) {
                additionalClaims = ImmutableMap.of();
            }
            // Any unset primitive leaves setFlags below 15. For example, setting only iat and exp
            // gives 1|2 = 3.
            if (setFlags != 15
                    || jti == null
                    || iss == null
                    || sub == null
                    || aud == null
                    || recipient == null
                    || enterprise == null) {
                // Collects every missing name in declaration order, so one exception reports all
                // gaps, e.g. "Missing required properties: nbf trial recipient".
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
                if ((setFlags & 1) == 0) {
                    missing.append(" iat");
                }
                if ((setFlags & 2) == 0) {
                    missing.append(" exp");
                }
                if ((setFlags & 4) == 0) {
                    missing.append(" nbf");
                }
                if ((setFlags & 8) == 0) {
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
            return new AutoValue_LicenseClaimsV2(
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
