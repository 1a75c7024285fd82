package org.zennoren.plugins.illuminate.processing.state;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;

/**
 * A provider that loads some specific aspect of bundle content. Loading is done at processor launch.
 *
 * @param <T> the type of content provided
 */
public interface ProcessingConfigurationProvider<T> {

    String CONFIGURATION_INIT_ERROR = "The configuration state has not been initialized. This is a bug.";

    T get();

    /**
     * activeBundle is null in development mode, so implementations must not rely on it there.
     */
    void startUp(@Nullable BundleRecord activeBundle, BundleContent activeBundleContent);

    void shutDown();

    /**
     * A null reference means startUp has not run or shutDown has cleared it. Callers then get a
     * NullPointerException carrying CONFIGURATION_INIT_ERROR instead of null.
     */
    default T getAndValidate(AtomicReference<T> latestStateReference) {
        T latestState = latestStateReference.get();
        if (latestState == null) {
            throw new NullPointerException(CONFIGURATION_INIT_ERROR);
        }
        return latestState;
    }

}
