package org.zennoren.plugins.datalake.externaldatalake.datasources.athena.credentials;

import java.util.List;
import java.util.Optional;

/**
 * The stored Athena connections.
 */
public interface AthenaCredentialsRepository {
    List<AthenaCredentials> findAll();

    Optional<AthenaCredentials> findById(String id);

    Optional<AthenaCredentials> findByTitle(String title);

    /** Stores new credentials (without id) or replaces the stored ones with the same id. */
    AthenaCredentials save(AthenaCredentials credentials);

    Optional<AthenaCredentials> delete(String id);
}
