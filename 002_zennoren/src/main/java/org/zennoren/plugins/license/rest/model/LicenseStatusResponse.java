/*
 * Wraps a collection of LicenseStatus values as a JSON object with a single "status" field, and
 * instances are obtained through create.
 */
package org.zennoren.plugins.license.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Collection;

import org.zennoren.plugins.license.api.LicenseStatus;

@AutoValue
public abstract class LicenseStatusResponse {
    @JsonProperty("status")
    public abstract Collection<LicenseStatus> status();

    public static LicenseStatusResponse create(Collection<LicenseStatus> status) {
        return new AutoValue_LicenseStatusResponse(status);
    }
}
