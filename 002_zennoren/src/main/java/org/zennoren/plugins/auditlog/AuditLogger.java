/*
 * Turns audit events into audit log entries and writes them to every enabled appender. The success
 * and failure methods, with or without context, all go through log, which lets an event proceed
 * only if its type is on the allow list or the license is valid. doLog then filters the enabled
 * appenders and formats the event with the formatter registered for its type, or a shared
 * GraylogServerEventFormatter. It builds one AuditLogEntry stamped with the current time and this
 * node's id and hands it to each appender in turn. Exceptions raised anywhere in that path are
 * caught and logged rather than passed back to the caller.
 */
package org.zennoren.plugins.auditlog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zennoren.plugins.auditlog.common.AuditLogEntry;
import org.zennoren.plugins.auditlog.common.SuccessStatus;
import org.zennoren.plugins.auditlog.formatter.GraylogServerEventFormatter;
import org.zennoren.plugins.auditlog.license.LicenseCheck;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.audit.AuditEventType;
import org.graylog2.audit.formatter.AuditEventFormatter;
import org.graylog2.audit.formatter.FormattedAuditEvent;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.shared.bindings.providers.ObjectMapperProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AuditLogger implements AuditEventSender {
    private static final Logger LOG = LoggerFactory.getLogger(AuditLogger.class);
    /**
     * Fallback for every event type that has no entry in formatters; a single instance is shared
     * by all calls.
     */
    private static final AuditEventFormatter DEFAULT_FORMATTER = new GraylogServerEventFormatter();

    /**
     * use this list to allow specific events, independent of licensing restrictions
     */
    private static final Set<String> ALLOW_LIST = Set.of(
            "license:license:expired",
            "license:license:email_expired",
            "license:traffic_threshold:exceeded",
            "license:traffic_threshold:email_exceeded");

    private final Collection<AuditLogAppender> appenders;
    private final Map<AuditEventType, AuditEventFormatter> formatters;
    private final LicenseCheck licenseCheck;
    private final NodeId nodeId;
    private final ObjectMapper objectMapper;

    /**
     * Wires up relevant appenders and formatters
     */
    @Inject
    public AuditLogger(Set<AuditLogAppender> appenders,
                       Map<AuditEventType, AuditEventFormatter> formatters,
                       LicenseCheck licenseCheck,
                       NodeId nodeId,
                       ObjectMapperProvider objectMapperProvider) {
        // Copies are taken so later changes to the injected set or map cannot reach this logger;
        // Guava's copyOf throws NullPointerException on null elements, so a bad binding fails at
        // construction.
        this.appenders = ImmutableSet.copyOf(appenders);
        this.formatters = ImmutableMap.copyOf(formatters);

        this.licenseCheck = licenseCheck;
        this.nodeId = nodeId;

        // The mapper is fetched once and reused for every event's context conversion.
        this.objectMapper = objectMapperProvider.get();
    }

    /**
     * Logs a security / audit event with the given type and an empty context, with status SuccessStatus.SUCCESS
     *
     * @see AuditEventSender
     */
    public void success(AuditActor actor, AuditEventType type) {
        success(actor, type, Collections.emptyMap());
    }

    /**
     * Logs a security / audit event with the given type and context, with status SuccessStatus.SUCCESS
     *
     * @see AuditEventSender
     */
    @Override
    public void success(AuditActor actor, AuditEventType type, Map<String, Object> context) {
        log(SuccessStatus.SUCCESS, actor, type, context);
    }

    /**
     * Logs a security / audit event with the given type and an empty context, with status SuccessStatus.FAILURE
     *
     * @see AuditEventSender
     */
    public void failure(AuditActor actor, AuditEventType type) {
        failure(actor, type, Collections.emptyMap());
    }

    /**
     * Logs a security / audit event with the given type and context, with status SuccessStatus.FAILURE
     *
     * @see AuditEventSender
     */
    @Override
    public void failure(AuditActor actor, AuditEventType type, Map<String, Object> context) {
        log(SuccessStatus.FAILURE, actor, type, context);
    }

    /**
     * Logs a security / audit event with the given type and context
     *
     * @see AuditEventSender
     */
    public void log(SuccessStatus successStatus, AuditActor actor, AuditEventType type, Map<String, Object> context) {
        // The license check sits inside the try as well, so a null type, which makes isAuthorized
        // throw, ends in the catch block below and is only logged.
        try {
            if (isAuthorized(type)) {
                doLog(successStatus, actor, type, context);
            } else {
                LOG.error("Unable to write audit log entry because there is no valid license.");
            }
        } catch (Exception e) {
            // type and actor can be null here, so each falls back to "unknown" instead of throwing
            // a second exception inside the handler.
            final var typeString = type == null ? "unknown" : type.toTypeString();
            final var urn = actor == null ? "unknown" : actor.urn();

            LOG.error("Error creating audit log entry for audit event <{}> triggered by <{}> (status={})", typeString, urn, successStatus, e);
        }
    }

    private void doLog(SuccessStatus successStatus, AuditActor actor, AuditEventType type, Map<String, Object> context) {
        // Appenders are filtered again for each event, so a change to an appender's enabled state
        // applies from the next event onward.
        final List<AuditLogAppender> enabledAppenders = appenders.stream().filter(AuditLogAppender::enabled).toList();
        // Returning here skips formatting and JSON conversion when no appender would receive the
        // entry.
        if (enabledAppenders.isEmpty()) {
            LOG.debug("No audit log appender enabled, skipping audit event of type: {}", type);
            return;
        }
        // The lookup relies on AuditEventType equality; any type without a registered formatter
        // uses DEFAULT_FORMATTER.
        final AuditEventFormatter eventFormatter = formatters.getOrDefault(type, DEFAULT_FORMATTER);

        // The context map becomes a Jackson tree; the empty map passed by the short success and
        // failure overloads becomes an empty JSON object.
        final JsonNode jsonNodeContext = objectMapper.valueToTree(context);
        final FormattedAuditEvent formattedAuditEvent = eventFormatter.format(actor, type, jsonNodeContext);

        // A null result drops the event with a warning before the entry builder could fail on
        // missing values.
        if (formattedAuditEvent == null) {
            LOG.warn("Null value returned by AuditEventFormatter, skipping audit event: {}", type);
            return;
        }

        // The entry's time is taken here in doLog, and the node id ties it to this server node.
        final var auditLogEntry = AuditLogEntry.builderWithCurrentTime()
                .successStatus(successStatus)
                .actor(formattedAuditEvent.actorUrn())
                .namespace(formattedAuditEvent.namespace())
                .object(formattedAuditEvent.objectUrn())
                .action(formattedAuditEvent.action())
                .messageTemplate(formattedAuditEvent.messageTemplate())
                .nodeId(nodeId.getNodeId())
                .addAttributes(formattedAuditEvent.attributes())
                .build();

        // Appenders are written one after another; if one throws, the rest do not get this entry,
        // and the exception is caught and logged in log.
        for (AuditLogAppender appender : enabledAppenders) {
            appender.write(auditLogEntry);
        }
    }

    private boolean isAuthorized(AuditEventType type) {
        // The allow list is checked first, so for the four listed license events isValid is never
        // called; for example, "license:license:expired" is always written, while every other type
        // needs isValid() to return true.
        return ALLOW_LIST.contains(type.toTypeString()) || licenseCheck.isValid();
    }
}
