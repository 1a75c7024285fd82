package org.zennoren.plugins.datalake.backendaccess;

import java.util.Optional;

import org.graylog2.plugin.cluster.ClusterId;

/**
 * Per-backend access checks and the single-cluster ownership marker kept in the backend storage.
 */
public interface BackendAccessValidator {

    /**
     * Throws when the backend cannot be reached with the configured settings.
     */
    void testAccess() throws BackendAccessException;

    /**
     * Reads the cluster ID from the Data Lake backend storage.
     *
     * @return an optional {@link ClusterId} if there is an existing assignment to a cluster
     */
    Optional<ClusterId> readClusterAssignment() throws BackendAccessException;

    /**
     * Claim the backend for the current cluster.
     *
     * @return true if the cluster ID was successfully written to the Data Lake backend or false on error
     */
    boolean claimBackendForCluster(ClusterId clusterId);

    /**
     * Removes the cluster assignment from the Data Lake backend
     * <p>
     * If the given {@code clusterId} does not match the cluster id in storage, nothing will happen
     */
    void removeClusterAssignment(ClusterId clusterId) throws BackendAccessException;

    /**
     * An existing claim by this cluster passes. A claim by another cluster, or a failed claim,
     * throws IllegalStateException, which is unchecked and is not a BackendAccessException.
     */
    default void assertAssignmentOrClaimBackend(ClusterId clusterId) throws BackendAccessException {
        readClusterAssignment().ifPresentOrElse(ownership -> {
            if (!ownership.equals(clusterId)) {
                throw new IllegalStateException("The backend is already claimed by another cluster.");
            }
        }, () -> {
            if (!claimBackendForCluster(clusterId)) {
                throw new IllegalStateException("Unable to claim the backend for this cluster.");
            }
        });
    }

    /**
     * No stored assignment counts as not owned.
     */
    default boolean ownsClusterAssignment(ClusterId clusterId) throws BackendAccessException {
        return this.readClusterAssignment()
                .map(assignedClusterId -> assignedClusterId.equals(clusterId))
                .orElse(false);
    }
}
