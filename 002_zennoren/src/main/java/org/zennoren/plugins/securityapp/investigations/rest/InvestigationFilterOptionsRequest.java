/*
 * Request body holding a list of field names and an archived flag. Jackson binds them to the
 * record components, and the explicit accessors only repeat the JSON names.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record InvestigationFilterOptionsRequest(
        @JsonProperty("fields") List<String> fields,
        @JsonProperty("archived") boolean archived
) {
    @JsonProperty("fields")
    @Override
    public List<String> fields() {
        return fields;
    }

    @JsonProperty("archived")
    @Override
    public boolean archived() {
        return archived;
    }
}
