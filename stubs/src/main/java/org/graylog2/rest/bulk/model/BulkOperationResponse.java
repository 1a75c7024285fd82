// Stand-in for the host server's bulk operations: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.bulk.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** How many entities a bulk operation handled, the ones it failed on and general errors. */
public record BulkOperationResponse(@JsonProperty("successfully_performed") int successfullyPerformed,
                                    @JsonProperty("failures") List<BulkOperationFailure> failures,
                                    @JsonProperty("errors") List<String> errors) {
}
