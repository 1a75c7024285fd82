/*
 * Audits annotated JAX-RS resource methods. configure is called for each resource method. For
 * methods marked @AuditEvent it registers a reader interceptor, which stores the request entity as
 * a request property. It also registers a response filter, which later reads that property back,
 * builds the context map and sends a success or a failure to the AuditEventSender. The interceptor
 * runs while the resource reads its body, so the entity is always stored before the response
 * filter reads it.
 */
package org.zennoren.plugins.auditlog.jersey;

import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.ext.ReaderInterceptor;
import jakarta.ws.rs.ext.ReaderInterceptorContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.audit.AuditEventType;
import org.graylog2.audit.jersey.AuditEvent;

/**
 * Records each call of a REST method marked with @AuditEvent as an audit event of its type: a
 * success below status 400, a failure from 400 on. The context holds the path and query
 * parameters, the request and response entities and the response status.
 */
public class AuditLogDynamicFeature implements DynamicFeature {
    /**
     * Prefixing the key with the class name keeps it apart from other request properties.
     */
    private static final String REQUEST_ENTITY = AuditLogDynamicFeature.class.getName() + ".request_entity";

    private final AuditEventSender auditEventSender;

    @Inject
    public AuditLogDynamicFeature(AuditEventSender auditEventSender) {
        this.auditEventSender = auditEventSender;
    }

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        final AuditEvent annotation = resourceInfo.getResourceMethod().getAnnotation(AuditEvent.class);
        // Unannotated methods get neither the interceptor nor the filter, so their calls are never
        // audited.
        if (annotation == null) {
            return;
        }
        // The type is resolved once, when the method is configured, and every request to that
        // method shares it.
        final AuditEventType type = AuditEventType.create(annotation.type());
        context.register(new RequestEntityRecorder());
        context.register(new AuditResponseFilter(type));
    }

    /** Keeps the request entity, as read by the resource, for the audit context. */
    private static class RequestEntityRecorder implements ReaderInterceptor {
        @Override
        public Object aroundReadFrom(ReaderInterceptorContext context) throws IOException {
            // proceed() runs first, so the stored object is the entity the resource received. The
            // interceptor only runs when a body is read, so a GET leaves no property behind.
            final Object entity = context.proceed();
            context.setProperty(REQUEST_ENTITY, entity);
            return entity;
        }
    }

    private class AuditResponseFilter implements ContainerResponseFilter {
        private final AuditEventType type;

        AuditResponseFilter(AuditEventType type) {
            this.type = type;
        }

        @Override
        public void filter(ContainerRequestContext request, ContainerResponseContext response) {
            final Subject subject = ThreadContext.getSubject();
            final Object principal = subject == null ? null : subject.getPrincipal();
            // With no subject, or a subject without a principal, the actor is recorded as
            // "unknown".
            final AuditActor actor = AuditActor.user(principal == null ? "unknown" : principal.toString());

            final Map<String, Object> context = new HashMap<>();
            context.put("path_params", request.getUriInfo().getPathParameters());
            context.put("query_params", request.getUriInfo().getQueryParameters());
            context.put("response_status", response.getStatus());
            // The key is left out when no entity was read, rather than being stored as null.
            if (request.getProperty(REQUEST_ENTITY) != null) {
                context.put("request_entity", request.getProperty(REQUEST_ENTITY));
            }
            if (response.getEntity() != null) {
                context.put("response_entity", response.getEntity());
            }

            // For example, 204 and 302 count as success, while 400, 404 and 500 count as failure.
            if (response.getStatus() < 400) {
                auditEventSender.success(actor, type, context);
            } else {
                auditEventSender.failure(actor, type, context);
            }
        }
    }
}
