/*
 * Value type for a license validity answer: three flags serialized as "valid", "expired" and
 * "violated", and read back through the JsonCreator factory.
 */
package org.zennoren.plugins.license.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class LicenseValidityResponse {

    /**
     * These constants name the JSON keys on the accessors here, on the creator parameters, and on
     * the overrides in the concrete class, so changing one renames the key everywhere at once.
     */
    public static final String FIELD_VALID = "valid";
    public static final String FIELD_EXPIRED = "expired";
    public static final String FIELD_VIOLATED = "violated";

    /**
     * Shared answer with all three flags false; since equality compares flags only, any
     * create(false, false, false) equals it.
     */
    public static final LicenseValidityResponse NO_LICENSE = create(false, false, false);

    @JsonProperty(FIELD_VALID)
    public abstract boolean isValid();

    @JsonProperty(FIELD_EXPIRED)
    public abstract boolean isExpired();

    @JsonProperty(FIELD_VIOLATED)
    public abstract boolean isViolated();

    @JsonCreator
    public static LicenseValidityResponse create(@JsonProperty(FIELD_VALID) boolean isValid,
                                                 @JsonProperty(FIELD_EXPIRED) boolean isExpired,
                                                 @JsonProperty(FIELD_VIOLATED) boolean isViolated) {
        return new AutoValue_LicenseValidityResponse(isValid, isExpired, isViolated);
    }
}
