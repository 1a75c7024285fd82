/*
 * Checks the file-system access validator against a temporary directory, with the active nodes
 * supplied by a lambda-backed NodeService and a real ClusterEventBus. Each test builds the
 * validator through one helper. The helper also creates a validation event handler for node-1
 * only, on the same bus and executor. So node-1 is the only node that can answer the access check,
 * and any other active node stays silent until the two-second timeout. The tests cover the success
 * path, a missing confirmation, an interrupted wait, invalid paths, and the cluster-claim
 * lifecycle.
 */
package org.zennoren.plugins.datalake.backendaccess;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.graylog2.cluster.nodes.NodeService;
import org.graylog2.cluster.nodes.ServerNodeDto;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.plugin.system.SimpleNodeId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The access check of a file-system Data Lake backend on a local directory: every active node must
 * confirm the token through the cluster event bus, and the directory holds the cluster's claim.
 */
class FileSystemAccessValidatorTest {
    /**
     * The node that gets an event handler in the helper, so it is the node expected to confirm the
     * token.
     */
    private static final ServerNodeDto THIS_NODE = new ServerNodeDto("node-1", "http://127.0.0.1:9000/");
    /**
     * Never gets a handler, so it can be listed as active but never confirms; the failure message
     * must name it.
     */
    private static final ServerNodeDto SILENT_NODE = new ServerNodeDto("node-2", "http://127.0.0.2:9000/");

    /**
     * JUnit creates a fresh directory for each test and removes it afterwards, so claims and
     * leftovers never cross tests.
     */
    @TempDir
    Path dataLakeDir;

    /**
     * Drives the event handler's work. With JUnit's default per-method lifecycle each test gets
     * its own executor, and it is shut down after the test.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final ClusterEventBus eventBus = new ClusterEventBus();
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * shutdownNow stops the handler's pending tasks so that no thread outlives the test.
     */
    @AfterEach
    void stop() {
        executor.shutdownNow();
    }

    private FileSystemAccessValidator validator(String path, ServerNodeDto... activeNodes) {
        // The handler is not kept in a variable; it is given the same bus and executor as the
        // validator, and node-1's id.
        new FSBackendAccessValidationEventHandler(eventBus, new SimpleNodeId(THIS_NODE.getNodeId()), executor);
        final Map<String, ServerNodeDto> nodes = new java.util.HashMap<>();
        for (ServerNodeDto node : activeNodes) {
            nodes.put(node.getNodeId(), node);
        }
        // NodeService is supplied as a lambda that returns the map, so the active nodes are
        // exactly the varargs passed in.
        final NodeService<ServerNodeDto> nodeService = () -> nodes;
        // The two-second timeout caps how long the silent-node tests wait before failing.
        return new FileSystemAccessValidator(path, Duration.ofSeconds(2), eventBus, nodeService, objectMapper);
    }

    @Test
    void directoryConfirmedByEveryNodePassesAndTheCheckLeavesNothingBehind() throws Exception {
        // Passes only if node-1 confirms in time; the listing below then checks that no token or
        // claim file is left in the directory.
        validator(dataLakeDir.toString(), THIS_NODE).testAccess();

        try (var files = Files.list(dataLakeDir)) {
            assertThat(files).isEmpty();
        }
    }

    @Test
    void nodeThatDoesNotConfirmMakesThePathNotShared() {
        // node-1 confirms and node-2 does not, so only node-2 may appear in the message.
        assertThatThrownBy(() -> validator(dataLakeDir.toString(), THIS_NODE, SILENT_NODE).testAccess())
                .isInstanceOf(BackendAccessException.class)
                .hasMessageContaining("not shared")
                .hasMessageContaining("node-2")
                .hasMessageNotContaining("node-1");
    }

    @Test
    void interruptedWaitForTheNodesDoesNotPassThePath() {
        final FileSystemAccessValidator validator = validator(dataLakeDir.toString(), THIS_NODE, SILENT_NODE);
        // Setting the interrupt flag before testAccess makes the wait for node-2 end at once; it
        // must then fail rather than pass the path.
        Thread.currentThread().interrupt();
        try {
            assertThatThrownBy(validator::testAccess).isInstanceOf(BackendAccessException.class);
        } finally {
            // Clears the flag again, so it does not leak into later code running on this test
            // thread.
            Thread.interrupted();
        }
    }

    @Test
    void missingPathOrFileInsteadOfDirectoryIsRefused() throws Exception {
        assertThatThrownBy(() -> validator(dataLakeDir.resolve("missing").toString(), THIS_NODE).testAccess())
                .isInstanceOf(BackendAccessException.class)
                .hasMessageStartingWith("Path does not exist");

        // A regular file inside the temp dir, used to hit the not-a-directory check.
        final Path file = Files.writeString(dataLakeDir.resolve("file"), "x");
        assertThatThrownBy(() -> validator(file.toString(), THIS_NODE).testAccess())
                .isInstanceOf(BackendAccessException.class)
                .hasMessageStartingWith("Path is not a directory");
    }

    @Test
    void backendBelongsToTheClusterThatClaimedItFirst() throws Exception {
        final FileSystemAccessValidator validator = validator(dataLakeDir.toString(), THIS_NODE);
        final ClusterId ours = ClusterId.create("cluster-a");
        final ClusterId theirs = ClusterId.create("cluster-b");

        // The first claim on an unclaimed directory writes cluster-a's id, which
        // readClusterAssignment then returns.
        validator.assertAssignmentOrClaimBackend(ours);
        assertThat(validator.readClusterAssignment()).contains(ours);
        // Once the directory is claimed, a different cluster is refused with IllegalStateException
        // rather than taking it over.
        assertThatThrownBy(() -> validator.assertAssignmentOrClaimBackend(theirs))
                .isInstanceOf(IllegalStateException.class);

        // Removing with a cluster id that does not own the claim leaves the claim in place, as the
        // next assertion shows.
        validator.removeClusterAssignment(theirs);
        assertThat(validator.ownsClusterAssignment(ours)).isTrue();

        validator.removeClusterAssignment(ours);
        assertThat(validator.readClusterAssignment()).isEmpty();
    }
}
