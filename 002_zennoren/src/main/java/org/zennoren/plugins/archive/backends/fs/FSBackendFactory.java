/*
 * Builds a filesystem backend for an archive config: the config's backend id is looked up in the
 * backend service, and the stored backend config is passed to the injected FSBackend factory.
 */
package org.zennoren.plugins.archive.backends.fs;

import com.google.common.base.Strings;

import javax.inject.Inject;

import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
import org.zennoren.plugins.archive.backends.ArchiveBackendService;
import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSBackendFactory {
    private static final Logger LOG = LoggerFactory.getLogger(FSBackendFactory.class);

    private final FSBackend.Factory backendFactory;
    private final ArchiveBackendService backendService;

    @Inject
    public FSBackendFactory(FSBackend.Factory backendFactory, ArchiveBackendService backendService) {
        this.backendFactory = backendFactory;
        this.backendService = backendService;
    }

    public FSBackend create(ArchiveConfig archiveConfig) {
        // A null or empty id fails with IllegalStateException before any lookup is tried.
        if (Strings.isNullOrEmpty(archiveConfig.backendId())) {
            throw new IllegalStateException("No backend configured yet!");
        }

        // A set id that the service doesn't know fails with IllegalArgumentException naming that
        // id.
        final ArchiveBackendConfig backendConfig = backendService.get(archiveConfig.backendId())
                .orElseThrow(() -> new IllegalArgumentException("Backend config <" + archiveConfig.backendId() + "> does not exist"));
        return backendFactory.create(backendConfig);
    }
}
