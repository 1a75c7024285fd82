package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Indexsetconfiguration for data warehouse
 *
 * @param enabled indicates if this enterprise feature is enabled or disabled on this index set
 */
public record IndexSetConfiguration(
        @JsonProperty(ENABLED) boolean enabled) {

    /**
     * The record component uses this constant as its JSON property name, so the key is defined in
     * one place.
     */
    public static final String ENABLED = "enabled";

}
