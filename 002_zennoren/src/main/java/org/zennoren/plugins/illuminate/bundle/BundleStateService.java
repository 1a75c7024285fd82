/*
 * Switches which stored bundle is active and then tidies up older ones.
 * enableBundleAndMarkPrevious reads the current active bundle, disables it and enables the
 * requested version through BundleService. If a bundle was active before, it then flags that one
 * as previous and deletes every bundle the service reports as unused, removing each one's stored
 * file through FileService first. The old active record is read before it is disabled so that it
 * can still be marked previous afterwards.
 */
package org.zennoren.plugins.illuminate.bundle;

import com.github.zafarkhaja.semver.Version;

import jakarta.inject.Inject;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.zennoren.plugins.files.FileOperationException;
import org.zennoren.plugins.files.FileService;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateVersionParser;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Set the states of a new bundle active and the previous active bundles. Bundles that are no
 * longer used are deleted.
 */
public class BundleStateService {

    private static final Logger LOG = LoggerFactory.getLogger(BundleStateService.class);

    private final BundleService bundleService;
    private final FileService fileService;

    @Inject
    public BundleStateService(BundleService bundleService, FileService fileService) {
        this.bundleService = bundleService;
        this.fileService = fileService;
    }

    public void enableBundleAndMarkPrevious(String newVersion) {
        Optional<BundleRecord> previousBundle = bundleService.getActiveBundle();
        bundleService.disableActiveBundle();
        bundleService.enableBundle(newVersion);
        if (previousBundle.isPresent()) {
            // The version check runs only after the switch, so an equal version throws
            // BundleOperationException with the new version still enabled and with no marking or
            // cleanup done.
            if (previousBundle.map(b -> versionsEqual(b, newVersion)).orElse(false)) {
                throw new BundleOperationException(StringUtils.f("Attempting to enable already enable bundle version [%s].", newVersion));
            }
            try {
                // Clearing every previous flag first keeps older bundles from staying marked
                // alongside the one just replaced.
                bundleService.clearPreviousFlagOnAll();
                previousBundle.ifPresent(bundleRecord -> bundleService.markPrevious(bundleRecord.version()));
                // try-with-resources closes the stream even when a deletion inside the loop fails.
                try (final Stream<BundleRecord> stream = bundleService.streamUnusedBundles()) {
                    stream.forEach((bundle) -> {
                        LOG.info("Deleting unused previous Illuminate bundle [{}].", bundle.bundleId());
                        try {
                            // A failed file delete only logs a warning, so the record is still
                            // deleted; any other failure skips just this bundle and the loop moves
                            // on to the next.
                            try {
                                fileService.delete(bundle.fileId());
                            } catch (FileOperationException e) {
                                LOG.warn("Error deleting file [{}] data.", bundle.fileId());
                            }
                            bundleService.delete(bundle.id());
                        } catch (Exception e) {
                            LOG.error("Failed to delete bundle [{}].", bundle.id(), e);
                        }
                    });
                }
            } catch (Exception e) {
                // Cleanup errors are logged rather than rethrown, so the enable already done
                // stands.
                LOG.error("Failed to delete old bundles.", e);
            }
        }
    }

    /**
     * Compares parsed semantic Version values rather than raw strings; a null parse result for the
     * previous version raises NullPointerException.
     */
    private static boolean versionsEqual(BundleRecord previousBundle, String newVersionString) {
        final Version previousVersion = IlluminateVersionParser.parse(previousBundle.version());
        final Version newVersion = IlluminateVersionParser.parse(newVersionString);
        return Objects.requireNonNull(previousVersion).equals(newVersion);
    }
}
