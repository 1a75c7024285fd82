package org.zennoren.plugins.securityapp.mitre.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A list answer with its total count.
 */
public record ListResponse<T>(@JsonProperty("total") long total,
                              @JsonProperty("elements") List<T> elements) {
}
