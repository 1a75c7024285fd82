/*
 * Publishes and clears system notifications about Data Lake problems. Each public method picks a
 * NotificationType, and the private publish and resolve overloads build a key of the form
 * DATA_LAKE_<type name>_<suffix>. They hand a GENERIC notification to
 * NotificationService.publishIfFirst, or mark that key fixed. Startup errors and journal warnings
 * use the local node id as the suffix and put the node's hostname in the title. The other types
 * use a SHA-256 hex of the type title, so every node produces the same key for them.
 */
package org.zennoren.plugins.datalake;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.apache.commons.codec.digest.DigestUtils;
import org.graylog2.cluster.NodeNotFoundException;
import org.graylog2.cluster.nodes.NodeService;
import org.graylog2.cluster.nodes.ServerNodeDto;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.shared.utilities.StringUtils;

@Singleton
public class DataLakeNotificationService {
    private final NotificationService notificationService;
    private final NodeId nodeId;
    private final NodeService<ServerNodeDto> nodeService;

    @Inject
    public DataLakeNotificationService(
            NotificationService notificationService,
            NodeId nodeId,
            NodeService<ServerNodeDto> nodeService
    ) {
        this.notificationService = notificationService;
        this.nodeId = nodeId;
        this.nodeService = nodeService;
    }

    /**
     * The key uses this node's id, so each node raises its own startup error. The caller's message
     * is placed in front of the fixed recovery guidance text.
     */
    public void runtimeStartupError(String message) {
        final var type = NotificationType.RUNTIME_STARTUP_ERROR;
        final var title = getTitleWithNodeInformation(type);
        final var fullMessage = "%s (Please restart the affected server node(s) or trigger a configuration change on the \"Enterprise / Data Lake / Configuration\" page after you fixed the backend problem.)\nData Lake backend is currently unreachable. Please check the backend directory is still reachable from all nodes, has not been renamed, moved or had permissions changed. While in this state, no data will be written to Data Lake. Messages destined for Data Lake will be temporarily stored in the Data Lake Journal; if and when the Journal is full, data loss may occur. Please contact support for assistance.\n".formatted(message);
        publish(type, nodeId.getNodeId(), title, fullMessage);
    }

    /**
     * Clears only the notification with this node's key. A startup error raised by another node
     * has a different key and stays open.
     */
    public void resolveRuntimeStartupError() {
        resolve(NotificationType.RUNTIME_STARTUP_ERROR, nodeId.getNodeId());
    }

    /**
     * The key comes from hashing the type title, so calls from different nodes target the same
     * notification key.
     */
    public void optimizationWarning(String message) {
        publish(NotificationType.OPTIMIZATION_WARN, message);
    }

    public void resolveOptimizationWarning() {
        resolve(NotificationType.OPTIMIZATION_WARN);
    }

    /**
     * Uses the same title-hash key scheme as the optimization warning, so the key does not depend
     * on the node.
     */
    public void fsBackendUsageThresholdWarning(String message) {
        publish(NotificationType.FS_BACKEND_USAGE_THRESHOLD_WARN, message);
    }

    /**
     * Keyed per node like the startup error, but the message is passed on unchanged. A blank
     * message makes publish throw before anything is sent.
     */
    public void journalUtilizationThresholdWarning(String message) {
        final var type = NotificationType.JOURNAL_UTILIZATION_THRESHOLD_WARN;
        final var title = getTitleWithNodeInformation(type);
        publish(type, nodeId.getNodeId(), title, message);
    }

    /**
     * The title starts with the NodeId's string form as a fallback. If the node record is found,
     * the title is rebuilt as "<type title> on node: <hostname> (<short id>)". A
     * NodeNotFoundException keeps the fallback title instead of failing the notification.
     */
    private String getTitleWithNodeInformation(NotificationType type) {
        var title = StringUtils.f("%s on node: %s", type.title(), nodeId);
        try {
            final var node = nodeService.byNodeId(nodeId);
            title = StringUtils.f("%s on node: %s (%s)", type.title(), node.getHostname(), node.getShortNodeId());
        } catch (NodeNotFoundException ignored) {
        }
        return title;
    }

    /**
     * A SHA-256 hex digest is always 64 characters, so the suffix passed to createKey is never
     * blank here.
     */
    private void publish(NotificationType type, String description) {
        publish(type, DigestUtils.sha256Hex(type.title()), type.title(), description);
    }

    /**
     * Both requireNonBlank checks throw before publishIfFirst is reached, so a notification with a
     * blank title or description is never published.
     */
    private void publish(NotificationType type, String key, String title, String description) {
        final var notification = notificationService.buildNow();
        notification.addType(Notification.Type.GENERIC);
        notification.addSeverity(type.getSeverity());
        notification.addKey(createKey(type, key));
        notification.addDetail("title", StringUtils.requireNonBlank(title, "title can't be blank"));
        notification.addDetail("description", StringUtils.requireNonBlank(description, "description can't be blank"));

        notificationService.publishIfFirst(notification);
    }

    /**
     * This must hash the same title as publish(type, description); otherwise the fixed key would
     * not match the published one.
     */
    private void resolve(NotificationType type) {
        resolve(type, DigestUtils.sha256Hex(type.title()));
    }

    private void resolve(NotificationType type, String key) {
        notificationService.fixed(Notification.Type.GENERIC, createKey(type, key));
    }

    /**
     * For example, OPTIMIZATION_WARN with suffix s gives "DATA_LAKE_OPTIMIZATION_WARN_s". A blank
     * suffix throws.
     */
    private String createKey(NotificationType type, String key) {
        return StringUtils.f("DATA_LAKE_%s_%s", type.name(), StringUtils.requireNonBlank(key, "key can't be blank"));
    }

    /**
     * The title is both the displayed heading and, once hashed, the key suffix for
     * node-independent types. Changing a title therefore changes the key, and resolve would no
     * longer match notifications published under the old title.
     */
    private enum NotificationType {
        RUNTIME_STARTUP_ERROR("Data Lake service failed to start", Notification.Severity.URGENT),
        OPTIMIZATION_WARN("Data Lake optimization warning", Notification.Severity.NORMAL),
        FS_BACKEND_USAGE_THRESHOLD_WARN("Data Lake disk usage has exceeded the configured threshold", Notification.Severity.URGENT),
        JOURNAL_UTILIZATION_THRESHOLD_WARN("Data Lake Journal Utilization Exceeded", Notification.Severity.URGENT);
        private final String title;
        private final Notification.Severity severity;

        NotificationType(String title, Notification.Severity severity) {
            this.title = title;
            this.severity = severity;
        }

        public Notification.Severity getSeverity() {
            return severity;
        }

        public String title() {
            return title;
        }
    }
}
