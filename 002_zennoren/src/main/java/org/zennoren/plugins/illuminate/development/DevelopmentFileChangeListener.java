/*
 * Turns Commons IO file events from the config-directory observer into a
 * DevelopmentProcessingContentChangedEvent posted on the shared Guava EventBus, logging the file
 * at debug level first.
 */
package org.zennoren.plugins.illuminate.development;

import com.google.common.eventbus.EventBus;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File change listener that publishes an event when the config directory is changed.
 */
@Singleton
public class DevelopmentFileChangeListener extends FileAlterationListenerAdaptor {
    private static final Logger LOG = LoggerFactory.getLogger(DevelopmentFileChangeListener.class);
    private static final String CHANGE_PREFIX = "Illuminate configuration change detected. ";

    private final EventBus eventBus;

    @Inject
    public DevelopmentFileChangeListener(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    /**
     * Create, change and delete all post the same empty event, so subscribers learn only that
     * something changed and must reload everything. Directory create and delete keep the adaptor's
     * empty defaults and post nothing.
     */
    @Override
    public void onFileCreate(File file) {
        LOG.debug(CHANGE_PREFIX + "The file [{}] was created.", file);
        eventBus.post(DevelopmentProcessingContentChangedEvent.create());
    }

    @Override
    public void onFileChange(File file) {
        LOG.debug(CHANGE_PREFIX + "The file [{}] was edited.", file);
        eventBus.post(DevelopmentProcessingContentChangedEvent.create());
    }

    @Override
    public void onFileDelete(File file) {
        LOG.debug(CHANGE_PREFIX + "The directory [{}] was deleted.", file);
        eventBus.post(DevelopmentProcessingContentChangedEvent.create());
    }
}
