// Stand-in for the host server's bulk operations: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.bulk;

import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.audit.jersey.FailureContextCreator;
import org.graylog2.audit.jersey.SuccessContextCreator;
import org.graylog2.rest.bulk.model.BulkOperationFailure;
import org.graylog2.rest.bulk.model.BulkOperationRequest;
import org.graylog2.rest.bulk.model.BulkOperationResponse;
import org.zennoren.security.UserContext;

import java.util.ArrayList;
import java.util.List;

/** Runs the operation for one id after the other; each is audited on its own, a failure does not stop the rest. */
public class SequentialBulkExecutor<T, C extends UserContext> implements BulkExecutor<T, C> {
    /** The operation on one entity id. */
    @FunctionalInterface
    public interface SingleEntityOperation<T, C> {
        T apply(String entityId, C userContext) throws Exception;
    }

    private final SingleEntityOperation<T, C> operation;
    private final AuditEventSender auditEventSender;
    private final SuccessContextCreator<T> successContextCreator;
    private final FailureContextCreator failureContextCreator;

    public SequentialBulkExecutor(SingleEntityOperation<T, C> operation, AuditEventSender auditEventSender,
                                  SuccessContextCreator<T> successContextCreator, FailureContextCreator failureContextCreator) {
        this.operation = operation;
        this.auditEventSender = auditEventSender;
        this.successContextCreator = successContextCreator;
        this.failureContextCreator = failureContextCreator;
    }

    @Override
    public BulkOperationResponse executeBulkOperation(BulkOperationRequest request, C userContext, AuditParams params) {
        final AuditActor actor = AuditActor.user(userContext.getUser().getName());
        final List<BulkOperationFailure> failures = new ArrayList<>();
        int done = 0;
        for (String id : request.entityIds()) {
            try {
                final T entity = operation.apply(id, userContext);
                auditEventSender.success(actor, params.eventType(), successContextCreator.create(entity, params.entityClass()));
                done++;
            } catch (Exception e) {
                failures.add(new BulkOperationFailure(id, e.getMessage()));
                auditEventSender.failure(actor, params.eventType(), failureContextCreator.create(params.entityIdInPathParam(), id));
            }
        }
        return new BulkOperationResponse(done, failures, List.of());
    }
}
