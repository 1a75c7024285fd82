/*
 * Keeps the bundle metadata read from the active bundle content, so processing code can fetch it
 * with get(), which throws before startUp and again after shutDown. The bundle record argument is
 * ignored, so the null record passed in development mode works here.
 */
package org.zennoren.plugins.illuminate.processing.state;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.concurrent.atomic.AtomicReference;

import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ProcessingBundleMetadataProvider implements ProcessingConfigurationProvider<BundleMetadata> {
    private static final Logger LOG = LoggerFactory.getLogger(ProcessingBundleMetadataProvider.class);


    private final AtomicReference<BundleMetadata> latestState;

    @Inject
    public ProcessingBundleMetadataProvider() {
        this.latestState = new AtomicReference<>();
    }

    @Override
    public BundleMetadata get() {
        return getAndValidate(latestState);
    }

    @Override
    public void startUp(BundleRecord activeBundle, BundleContent activeBundleContent) {
        reload(activeBundleContent);
        LOG.debug("Started ProcessingBundleMetadataProvider successfully.");
    }

    @Override
    public void shutDown() {
        latestState.set(null);
    }

    private void reload(BundleContent activeBundleContent) {
        // Any exception from readMetadata is not caught here and reaches the caller of startUp,
        // leaving the previous value in place.
        latestState.set(activeBundleContent.readMetadata());
    }
}
