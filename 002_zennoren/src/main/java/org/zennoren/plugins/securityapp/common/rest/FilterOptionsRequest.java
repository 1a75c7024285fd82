package org.zennoren.plugins.securityapp.common.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The fields whose distinct values a list's filter menu offers.
 */
public record FilterOptionsRequest(@JsonProperty("fields") List<String> fields) {
}
