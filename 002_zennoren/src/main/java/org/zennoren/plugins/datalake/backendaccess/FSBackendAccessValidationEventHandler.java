/*
 * Answers file-system backend validation events on each node by showing that the node can read and
 * write the shared directory. It registers itself with the event bus in its constructor. For every
 * event it copies the content of the token file in the event's directory into a file named after
 * this node's id.
 */
package org.zennoren.plugins.datalake.backendaccess;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ScheduledExecutorService;

import org.graylog2.plugin.system.NodeId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class FSBackendAccessValidationEventHandler {
    private static final Logger LOG = LoggerFactory.getLogger(FSBackendAccessValidationEventHandler.class);
    private final NodeId nodeId;
    private final ScheduledExecutorService executorService;

    @Inject
    public FSBackendAccessValidationEventHandler(EventBus eventBus, NodeId nodeId, @Named("daemonScheduler") ScheduledExecutorService executorService) {
        this.nodeId = nodeId;
        this.executorService = executorService;
        eventBus.register(this);
    }

    @Subscribe
    public void handleEvent(FSBackendAccessValidationEvent event) {
        // copy the token into a file named after this node, asynchronously on the executor
        executorService.submit(() -> {
            final Path tmpDir = event.path();
            // A path that is not a directory on this node is skipped without logging, and a failed
            // token read skips the write.
            if (Files.isDirectory(tmpDir)) {
                try {
                    final String token = Files.readString(tmpDir.resolve("token"));
                    try {
                        Files.writeString(tmpDir.resolve(nodeId.getNodeId()), token);
                    } catch (IOException e) {
                        LOG.warn("Failed to write confirmation file to shared file system for Data Lake backend validation.", e);
                    }
                } catch (IOException e) {
                    LOG.warn("Failed to read token file from shared file system for Data Lake backend validation.", e);
                }
            }
        });
    }

}
