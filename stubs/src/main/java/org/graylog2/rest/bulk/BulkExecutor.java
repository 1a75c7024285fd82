// Stand-in for the host server's bulk operations: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.bulk;

import org.graylog2.rest.bulk.model.BulkOperationRequest;
import org.graylog2.rest.bulk.model.BulkOperationResponse;

/** Runs one operation for each entity id of a request. */
public interface BulkExecutor<T, C> {
    BulkOperationResponse executeBulkOperation(BulkOperationRequest request, C userContext, AuditParams params);
}
