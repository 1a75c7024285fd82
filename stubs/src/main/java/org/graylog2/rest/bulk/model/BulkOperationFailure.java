// Stand-in for the host server's bulk operations: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.bulk.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/** An entity a bulk operation failed on, and why. */
public record BulkOperationFailure(@JsonProperty("entity_id") String entityId, @JsonProperty("failure_explanation") String failureExplanation) {
}
