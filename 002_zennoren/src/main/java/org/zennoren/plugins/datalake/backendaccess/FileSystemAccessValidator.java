/*
 * Checks a local or mounted directory as a storage backend and records which cluster has claimed
 * it in a clusterid.json file there. testAccess first checks that the path exists, is a directory,
 * is readable and is writable, stopping at the first failure, and then calls verifyShared.
 * verifyShared writes a random token into a new temporary subdirectory and announces that
 * subdirectory on the cluster event bus. It then polls until each active node has left a file
 * named after its node id that holds the same token, or until the timeout passes. The cluster-id
 * methods all resolve the same file under the configured path and serialise ClusterId with the
 * injected ObjectMapper.
 */
package org.zennoren.plugins.datalake.backendaccess;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.graylog2.cluster.nodes.NodeDto;
import org.graylog2.cluster.nodes.NodeService;
import org.graylog2.cluster.nodes.ServerNodeDto;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.plugin.cluster.ClusterId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Validates that a file system path is all of the following:
 * <ul>
 *     <li>Exists</li>
 *     <li>Is a directory</li>
 *     <li>Is readable by the Graylog node</li>
 *     <li>Is writable by the Graylog node</li>
 *     <li>Is shared between all active cluster nodes (confirmed by each node writing a token file into a temporary
 *     directory below the path)</li>
 * </ul>
 */
public class FileSystemAccessValidator implements BackendAccessValidator {

    public static final String TOKEN_FILE_NAME = "token";
    public static final String CLUSTER_ID_FILE_NAME = "clusterid.json";
    private static final Logger LOG = LoggerFactory.getLogger(FileSystemAccessValidator.class);
    /**
     * Upper bound for the shared-file-system poll; with the 250 ms sleep before each check it
     * allows at most 40 polls.
     */
    private static final Duration DEFAULT_SHARED_FS_VALIDATION_TIMEOUT = Duration.ofSeconds(10L);
    /**
     * Caps how many unconfirmed nodes are named in the failure message; the rest are only counted.
     */
    private static final int NODES_LIST_LIMIT = 3;

    /**
     * Raw path string; each method converts it with Paths.get on its own, so nothing about the
     * path is checked at construction.
     */
    final String systemPath;
    private final Duration sharedFsValidationTimeout;
    private final ClusterEventBus clusterEventBus;
    private final NodeService<ServerNodeDto> nodeService;
    private final ObjectMapper objectMapper;

    public FileSystemAccessValidator(String path,
                                     ClusterEventBus clusterEventBus,
                                     NodeService<ServerNodeDto> nodeService,
                                     ObjectMapper objectMapper) {
        this(path, DEFAULT_SHARED_FS_VALIDATION_TIMEOUT, clusterEventBus, nodeService, objectMapper);
    }


    public FileSystemAccessValidator(String path,
                                     Duration sharedFsValidationTimeout,
                                     ClusterEventBus clusterEventBus,
                                     NodeService<ServerNodeDto> nodeService,
                                     ObjectMapper objectMapper) {
        this.systemPath = path;
        this.sharedFsValidationTimeout = sharedFsValidationTimeout;
        this.clusterEventBus = clusterEventBus;
        this.nodeService = nodeService;
        this.objectMapper = objectMapper;
    }

    @Override
    public void testAccess() throws BackendAccessException {

        // The checks stop at the first failure, so a missing path is reported as missing rather
        // than unreadable, and the cluster-wide check runs only on a writable directory.
        final Path path = Paths.get(systemPath);
        if (!Files.exists(path)) {
            throw new BackendAccessException("Path does not exist: " + path);
        }
        if (!Files.isDirectory(path)) {
            throw new BackendAccessException("Path is not a directory: " + path);
        }

        if (!Files.isReadable(path)) {
            throw new BackendAccessException("Path is not readable: " + path);
        }

        if (!Files.isWritable(path)) {
            throw new BackendAccessException("Path is not writable: " + path);
        }
        verifyShared(path);
    }

    @Override
    public Optional<ClusterId> readClusterAssignment() throws BackendAccessException {
        Path clusterIdFile = getClusterIdFilePath();
        // An absent file and an unreadable file both count as no claim and give an empty result;
        // only a readable file that fails to parse as ClusterId raises an exception.
        if (Files.isReadable(clusterIdFile)) {
            try {
                return Optional.of(objectMapper.readValue(clusterIdFile.toFile(), ClusterId.class));
            } catch (IOException e) {
                throw new BackendAccessException("Cannot read cluster-id.", e);
            }
        }
        return Optional.empty();
    }

    private Path getClusterIdFilePath() {
        final Path path = Paths.get(systemPath);
        return path.resolve(CLUSTER_ID_FILE_NAME);
    }

    @Override
    public boolean claimBackendForCluster(ClusterId clusterId) {
        var clusterIdFile = getClusterIdFilePath();
        try {
            // writeValue replaces any existing file, so a later claim overwrites an earlier one;
            // an I/O failure is logged and reported as false instead of thrown.
            objectMapper.writeValue(clusterIdFile.toFile(), clusterId);
            return true;
        } catch (IOException e) {
            LOG.error("Unable to write cluster-id to file \"{}\".", clusterIdFile, e);
            return false;
        }
    }

    @Override
    public void removeClusterAssignment(ClusterId clusterId) throws BackendAccessException {
        // The file is deleted only when ownsClusterAssignment returns true for clusterId;
        // otherwise the call does nothing.
        if (ownsClusterAssignment(clusterId)) {
            var clusterIdFile = getClusterIdFilePath();
            try {
                Files.delete(clusterIdFile);
            } catch (IOException e) {
                throw new BackendAccessException("Cannot delete assignment to cluster via file \"" + clusterIdFile + "\".", e);
            }
        }
    }

    private void verifyShared(Path basePath) throws BackendAccessException {

        // A node's confirmation counts only if its file holds exactly this 10-character string.
        final var token = RandomStringUtils.insecure().nextAlphanumeric(10);
        final Path tmpDir;
        try {
            // Each run gets a new, uniquely named directory under the base path, and the token
            // file is written before the event is posted, so it is already present when the event
            // goes out.
            tmpDir = Files.createTempDirectory(basePath, ".accessibility-check-");
            Files.writeString(tmpDir.resolve(TOKEN_FILE_NAME), token);
        } catch (IOException e) {
            throw new BackendAccessException("Unable to set up temporary directory for accessibility check: " + e.getLocalizedMessage());
        }

        // send global event to all cluster nodes to also write a file
        clusterEventBus.post(new FSBackendAccessValidationEvent(tmpDir));

        try {
            // The list of active nodes is taken once, after posting; nodes that become active
            // later are not waited for.
            List<ServerNodeDto> pendingNodes = new ArrayList<>(nodeService.allActive().values());
            try {
                final var watch = Stopwatch.createStarted();
                // Sleeping before each check gives nodes time to respond; the loop ends when no
                // node is pending or the elapsed time reaches the timeout, whichever comes first.
                while (!pendingNodes.isEmpty() && watch.elapsed().compareTo(sharedFsValidationTimeout) < 0) {
                    Thread.sleep(250L);
                    pendingNodes = remainingNodes(pendingNodes, tmpDir, token);
                }
            } catch (InterruptedException e) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again here for callers further up the stack.
                var currentThread = Thread.currentThread();
                currentThread.interrupt();
                throw new BackendAccessException("Interrupted while waiting for nodes to confirm shared access to path: " + basePath);
            }
            if (!pendingNodes.isEmpty()) {
                // Example: five pending nodes give three "id (address)" entries followed by " ...
                // + 2 more."; the order follows the map values returned by remainingNodes, not the
                // node service.
                var pendingSnippet = pendingNodes.stream().limit(NODES_LIST_LIMIT)
                        .map(node -> f("%s (%s)", node.getNodeId(), node.getTransportAddress()))
                        .collect(Collectors.joining(", "));

                if (pendingNodes.size() > NODES_LIST_LIMIT) {
                    pendingSnippet += f(" ... + %d more.", pendingNodes.size() - NODES_LIST_LIMIT);
                }
                // tmpDir.getParent() is the base path, so the message names the configured
                // directory rather than the temporary one.
                throw new BackendAccessException(f("Path is not shared between all nodes in the cluster. " +
                        "The following nodes could not confirm read and write access to the path at <%s>: %s.",
                        tmpDir.getParent(), pendingSnippet));
            }
        } finally {
            try {
                // Runs on success, failure and interruption alike; a failed delete is only logged,
                // so it does not replace the outcome of the check.
                FileUtils.deleteDirectory(tmpDir.toFile());
            } catch (IOException e) {
                LOG.warn("Unable to delete temporary directory: " + tmpDir, e);
            }
        }
    }

    /**
     * Returns the nodes from activeNodes that still lack a confirmation. A file in tmpDir removes
     * a node only if its name equals that node id, it is readable and it holds the token exactly;
     * for example, a file "node-a" holding the token removes node-a. Files whose names are not
     * pending node ids, such as the token file, are skipped.
     */
    private List<ServerNodeDto> remainingNodes(List<ServerNodeDto> activeNodes, Path tmpDir, String token) {
        final Map<String, ServerNodeDto> remainingNodesById =
                activeNodes.stream().collect(Collectors.toMap(NodeDto::getNodeId, Function.identity()));
        try (final DirectoryStream<Path> directoryStream = Files.newDirectoryStream(tmpDir)) {
            for (Path path : directoryStream) {
                var filename = path.getFileName().toString();
                if (remainingNodesById.containsKey(filename)) {
                    try {
                        if (Files.isReadable(path) && token.equals(Files.readString(path))) {
                            remainingNodesById.remove(filename);
                        }
                    } catch (IOException ignored) {
                        // ignore errors reading the file, the node stays pending
                    }
                }
            }
        } catch (IOException e) {
            // A failed directory listing ends the whole check with an unchecked exception rather
            // than a BackendAccessException; the finally block in verifyShared still deletes
            // tmpDir.
            throw new RuntimeException("Can't read from temporary directory created to verify shared access.", e);
        }
        // Returns an unmodifiable copy, so the next poll starts from a fixed list.
        return List.copyOf(remainingNodesById.values());
    }
}
