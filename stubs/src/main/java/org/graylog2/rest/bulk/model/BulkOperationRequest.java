// Stand-in for the host server's bulk operations: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.bulk.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** The ids of the entities a bulk operation runs on. */
public record BulkOperationRequest(@JsonProperty("entity_ids") List<String> entityIds) {
    public BulkOperationRequest {
        entityIds = entityIds == null ? List.of() : List.copyOf(entityIds);
    }
}
