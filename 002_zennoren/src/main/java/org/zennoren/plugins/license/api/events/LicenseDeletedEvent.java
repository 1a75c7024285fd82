package org.zennoren.plugins.license.api.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.license.api.License;

/**
 * Posted on the cluster event bus after a license has been removed.
 */
public record LicenseDeletedEvent(@JsonProperty("license") License license) {
    @JsonCreator
    public static LicenseDeletedEvent create(@JsonProperty("license") License license) {
        return new LicenseDeletedEvent(license);
    }
}
