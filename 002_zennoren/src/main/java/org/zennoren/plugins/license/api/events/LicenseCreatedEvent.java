package org.zennoren.plugins.license.api.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.license.api.License;

/**
 * Posted on the cluster event bus after a license has been installed.
 */
public record LicenseCreatedEvent(@JsonProperty("license") License license) {
    @JsonCreator
    public static LicenseCreatedEvent create(@JsonProperty("license") License license) {
        return new LicenseCreatedEvent(license);
    }
}
