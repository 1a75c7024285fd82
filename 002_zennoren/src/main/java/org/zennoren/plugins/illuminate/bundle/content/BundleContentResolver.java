/*
 * Chooses the bundle content to serve: in development mode a fixed DevelopmentBundleContent,
 * otherwise production content built from the stored file of the active or requested bundle
 * version. Loaded production content is cached by file id in a single-slot AtomicReference, so
 * repeated calls for the same file skip loading and parsing, while a different file id replaces
 * the slot.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.zennoren.plugins.files.FileOperationException;
import org.zennoren.plugins.files.FileService;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BundleContentResolver {
    private static final Logger LOG = LoggerFactory.getLogger(BundleContentResolver.class);

    /**
     * Pairs content with the file id it came from, so a lookup can tell whether the cached content
     * belongs to the bundle just resolved.
     */
    private record CachedEntry(String fileId, BundleContent content) {}

    private final boolean developmentModeEnabled;
    private final ProductionBundleContentFactory productionContentFactory;
    private final DevelopmentBundleContent developmentContent;
    private final BundleService bundleService;
    private final FileService fileService;
    private final AtomicReference<CachedEntry> cache = new AtomicReference<>();

    @Inject
    public BundleContentResolver(@Named("illuminate_development_mode_enabled") boolean developmentModeEnabled,
                                 ProductionBundleContentFactory productionContentFactory,
                                 DevelopmentBundleContent developmentContent,
                                 BundleService bundleService,
                                 FileService fileService) {
        this.developmentModeEnabled = developmentModeEnabled;
        this.productionContentFactory = productionContentFactory;
        this.developmentContent = developmentContent;
        this.bundleService = bundleService;
        this.fileService = fileService;
    }

    public BundleContent getBundleContent() throws BundleConfigNotAvailable {
        return getBundleContent(null);
    }

    public BundleContent getBundleContent(@Nullable String version) throws BundleConfigNotAvailable {
        // Returns before any bundle lookup, so development mode works even when no bundle has been
        // uploaded.
        if (developmentModeEnabled) {
            LOG.debug("Retrieving development content...");
            return developmentContent;
        }

        LOG.debug("Retrieving production content.");

        // A null version means the active bundle; an empty result from either lookup throws
        // BundleConfigNotAvailable.
        final BundleRecord bundleRecord = (version == null
                ? bundleService.getActiveBundle()
                : bundleService.readOneByVersion(version))
                .orElseThrow(() -> new BundleConfigNotAvailable("An Illuminate bundle has not been uploaded."));

        String fileId = bundleRecord.fileId();

        CachedEntry current = cache.get();
        if (current != null && current.fileId().equals(fileId)) {
            return current.content();
        }

        BundleContent loaded = loadBundleContent(fileId);
        // Stores only if no other thread changed the slot since the read; otherwise the fresh
        // content is still returned but not cached. With one slot, alternating between two
        // versions reloads on every switch.
        cache.compareAndSet(current, new CachedEntry(fileId, loaded));
        return loaded;
    }

    private BundleContent loadBundleContent(String fileId) throws BundleConfigNotAvailable {
        ByteArrayOutputStream fileStream = new ByteArrayOutputStream();
        try {
            fileService.loadFileStream(fileId, fileStream);
        } catch (FileOperationException e) {
            // A failed file load surfaces as BundleConfigNotAvailable, the same type callers get
            // when no bundle record exists.
            throw new BundleConfigNotAvailable("The bundle metadata [" + fileId + "] could not be found.");
        }

        // The whole bundle file is buffered in memory before the factory parses the bytes.
        return productionContentFactory.create(fileStream.toByteArray());
    }
}
