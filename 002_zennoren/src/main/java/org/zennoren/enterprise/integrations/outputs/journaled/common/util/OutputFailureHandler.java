/*
 * Handles a failing output in three steps, in this order: it logs the reason, publishes an urgent
 * generic notification tied to this node and naming the output, and removes the output from the
 * output registry. The class is a singleton, so every output shares one instance.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.util;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.outputs.OutputRegistry;
import org.graylog2.plugin.streams.Output;
import org.graylog2.plugin.system.NodeId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stops an output that cannot do its work (its destination stays unreachable) and tells the
 * administrators with a system notification. Its journal keeps the unsent messages.
 */
@Singleton
public class OutputFailureHandler {
    private static final Logger LOG = LoggerFactory.getLogger(OutputFailureHandler.class);

    private final OutputRegistry outputRegistry;
    private final NotificationService notificationService;
    private final NodeId nodeId;

    @Inject
    public OutputFailureHandler(OutputRegistry outputRegistry, NotificationService notificationService, NodeId nodeId) {
        this.outputRegistry = outputRegistry;
        this.notificationService = notificationService;
        this.nodeId = nodeId;
    }

    public void failOutput(Output output, String reason) {
        LOG.error("Stopping output [{}/{}]: {}", output.getTitle(), output.getId(), reason);
        // The notification carries the node id, a title naming the output, and the reason as its
        // description. It is published before the output is removed.
        notificationService.publishIfFirst(notificationService.buildNow()
                .addNode(nodeId.getNodeId())
                .addType(Notification.Type.GENERIC)
                .addSeverity(Notification.Severity.URGENT)
                .addDetail("title", "Output " + output.getTitle() + " stopped")
                .addDetail("description", reason));
        // Removal from the registry is the last step, after the failure has been logged and
        // reported.
        outputRegistry.removeOutput(output);
    }
}
