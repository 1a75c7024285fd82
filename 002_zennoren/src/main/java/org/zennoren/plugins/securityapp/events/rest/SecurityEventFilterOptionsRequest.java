/*
 * JSON request body pairing an integer timerange with a list of field names.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record SecurityEventFilterOptionsRequest(@JsonProperty("timerange") int timerange,
                                                @JsonProperty("fields") List<String> fields)
{}
