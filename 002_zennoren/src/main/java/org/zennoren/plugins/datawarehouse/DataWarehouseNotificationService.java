/*
 * Publishes and resolves system notifications for two Data Warehouse conditions: a runtime startup
 * failure on this node and an optimization warning. A private enum holds each condition's title
 * and severity. The public methods build a notification key from the enum name plus a
 * per-condition suffix, and the matching resolve method must use the same suffix to mark it fixed.
 * Startup errors are keyed by the local node id, so each node has its own notification, while
 * optimization warnings use a hash of the title, giving one shared notification.
 */
package org.zennoren.plugins.datawarehouse;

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
public class DataWarehouseNotificationService {

    private final NotificationService notificationService;
    private final NodeId nodeId;
    private final NodeService<ServerNodeDto> nodeService;

    /**
     * Titles also serve as hash input for keys, so changing a title changes the key of the shared
     * notification, and the new key no longer matches notifications published under the old one.
     */
    private enum NotificationType {
        RUNTIME_STARTUP_ERROR("Data Warehouse service failed to start",  Notification.Severity.URGENT),
        OPTIMIZATION_WARN("Data Warehouse optimization warning",  Notification.Severity.NORMAL);

        private final String title;
        private final Notification.Severity severity;

        NotificationType(final String title, final Notification.Severity severity) {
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

    @Inject
    public DataWarehouseNotificationService(final NotificationService notificationService,
                                            final NodeId nodeId,
                                            final NodeService<ServerNodeDto> nodeService) {
        this.notificationService = notificationService;
        this.nodeId = nodeId;
        this.nodeService = nodeService;
    }

    public void runtimeStartupError(final String message) {
        final var type = NotificationType.RUNTIME_STARTUP_ERROR;
        // Fallback title with the raw node id, used when the node can't be looked up.
        var title = StringUtils.f("%s on node: %s", type.title(), nodeId);

        try {
            final var node = nodeService.byNodeId(nodeId);
            title = StringUtils.f("%s on node: %s (%s)", type.title(), node.getHostname(), node.getShortNodeId());
        } catch (NodeNotFoundException ignored) {
        }
        // The caller's message is placed in front of fixed guidance text through formatted.
        final var fullMessage = """
                %s (Please restart the affected server node(s) or trigger a configuration change on the \"Enterprise / Data Warehouse / Configuration\" page after you fixed the backend problem.)
                Data Warehouse backend is currently unreachable. Please check the backend directory is still reachable from all nodes, has not been renamed, moved or had permissions changed. While in this state, no data will be written to Data Warehouse. Messages destined for Data Warehouse will be temporarily stored in the Data Warehouse Journal; if and when the Journal is full, data loss may occur. Please contact support for assistance.
                """.formatted(message);
        // Keyed by node id, so resolveRuntimeStartupError on the same node clears it.
        publish(type, nodeId.getNodeId(), title, fullMessage);
    }

    public void resolveRuntimeStartupError() {
        resolve(NotificationType.RUNTIME_STARTUP_ERROR, nodeId.getNodeId());
    }

    public void optimizationWarning(final String message) {
        publish(NotificationType.OPTIMIZATION_WARN, message);
    }

    public void resolveOptimizationWarning() {
        resolve(NotificationType.OPTIMIZATION_WARN);
    }

    private void publish(final NotificationType type, final String description) {
        // The key is the SHA-256 hex of the type's title, which is fixed per type, so repeated
        // warnings map to one key and resolve(type) computes the same one.
        publish(type, DigestUtils.sha256Hex(type.title()), type.title(), description);
    }

    private void publish(NotificationType type, String key, String title, String description) {
        final Notification notification = notificationService.buildNow();
        notification.addType(Notification.Type.GENERIC);
        notification.addSeverity(type.getSeverity());
        notification.addKey(createKey(type, key));
        // A blank title or description fails in requireNonBlank before anything is published.
        notification.addDetail("title", StringUtils.requireNonBlank(title, "title can't be blank"));
        notification.addDetail("description", StringUtils.requireNonBlank(description, "description can't be blank"));
        notificationService.publishIfFirst(notification);
    }

    private void resolve(final NotificationType type) {
        resolve(type, DigestUtils.sha256Hex(type.title()));
    }

    private void resolve(final NotificationType type, final String key) {
        notificationService.fixed(Notification.Type.GENERIC, createKey(type, key));
    }

    private String createKey(final NotificationType type, final String key) {
        // Keys take the form DATA_WAREHOUSE_<enum name>_<suffix>, for example
        // DATA_WAREHOUSE_OPTIMIZATION_WARN_ followed by the title hash; a blank suffix fails.
        return StringUtils.f("DATA_WAREHOUSE_%s_%s", type.name(), StringUtils.requireNonBlank(key, "key can't be blank"));
    }
}
