package org.zennoren.plugins.datatiering.repository.state;

import org.zennoren.plugins.datatiering.repository.Repository;

/**
 * Provide state information for a repository.
 *
 * @param repository the repository
 * @param ready      whether the repository is ready
 * @param details    details about the repository state
 */
public record RepositoryState(Repository repository, boolean ready, String details) {
}
