/*
 * Keeps the current pipeline interpreter state for the running bundle. startUp reads processing
 * content from the content provider, processes its rules and pipelines, wraps the result through
 * the state factory and stores it in an atomic reference; get hands that reference to
 * getAndValidate, and shutDown clears it.
 */
package org.zennoren.plugins.illuminate.processing.state;

import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleProcessingContent;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.processing.IlluminatePipelineInterpreterState;
import org.zennoren.plugins.illuminate.processing.PipelineProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the pipeline interpreter state from the current Illuminate processing content.
 */
@Singleton
public class ProcessingStateProvider implements ProcessingConfigurationProvider<IlluminatePipelineInterpreterState> {
    private static final Logger LOG = LoggerFactory.getLogger(ProcessingStateProvider.class);

    private final ProcessingContentProvider processingContentProvider;
    private final PipelineProcessor pipelineProcessor;
    private final IlluminatePipelineInterpreterState.Factory stateFactory;
    /**
     * Shared by startUp, shutDown and get; it holds null until startUp runs and again after
     * shutDown.
     */
    private final AtomicReference<IlluminatePipelineInterpreterState> latestState = new AtomicReference<>();

    @Inject
    public ProcessingStateProvider(ProcessingContentProvider processingContentProvider,
                              PipelineProcessor pipelineProcessor,
                              IlluminatePipelineInterpreterState.Factory stateFactory) {
        this.processingContentProvider = processingContentProvider;
        this.pipelineProcessor = pipelineProcessor;
        this.stateFactory = stateFactory;
    }

    @Override
    public IlluminatePipelineInterpreterState get() {
        // Passes the reference itself rather than its value, so getAndValidate reads whatever
        // state is current at call time.
        return getAndValidate(latestState);
    }

    @Override
    public void startUp(BundleRecord activeBundle, BundleContent activeBundleContent) {
        final BundleProcessingContent config = loadConfig();

        // The state is stored only after it is fully built, so get never sees a half-built one.
        final IlluminatePipelineInterpreterState state = stateFactory.newState(
                pipelineProcessor.processPipelines(config.rules(), config.pipelines()));
        latestState.set(state);
        LOG.debug("Started ProcessingStateProvider successfully.");
    }

    @Override
    public void shutDown() {
        // Later get calls see null here until startUp runs again.
        latestState.set(null);
    }

    private BundleProcessingContent loadConfig() {
        return processingContentProvider.get();
    }
}
