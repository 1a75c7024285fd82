/*
 * Extends License with an audience, enterprise terms and a trial flag; input-based accounting
 * defaults to false and is kept out of JSON.
 */
package org.zennoren.plugins.license.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

public interface DailyLicense extends License {
    Licensee audience();

    LicenseEnterprise enterprise();

    boolean trial();

    @JsonIgnore
    default boolean isInputBasedAccounting() {
        return false;
    }
}
