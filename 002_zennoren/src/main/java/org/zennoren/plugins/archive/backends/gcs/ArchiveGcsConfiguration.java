/*
 * Holds the plugin configuration for parallel composite uploads to Google Cloud Storage, each
 * option bound by JadConfig to a property name built from the archive_gcs_ prefix, such as
 * archive_gcs_parallel_composite_upload_threads. Field initializers give the defaults used when a
 * property is absent. The two size options are checked by fixed-minimum validators that share one
 * comparison in MinimumSizeValidator; the thread count has no validator.
 */
package org.zennoren.plugins.archive.backends.gcs;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.Validator;
import com.github.joschi.jadconfig.documentation.Documentation;
import com.github.joschi.jadconfig.util.Size;

import org.graylog2.plugin.PluginConfigBean;

public class ArchiveGcsConfiguration implements PluginConfigBean {

    private static final String PREFIX = "archive_gcs_";
    public static final String PARALLEL_COMPOSITE_UPLOAD_ENABLED = PREFIX + "parallel_composite_upload_enabled";
    public static final String PARALLEL_COMPOSITE_UPLOAD_MIN_CHUNK_SIZE = PREFIX + "parallel_composite_upload_min_chunk_size";
    public static final String PARALLEL_COMPOSITE_UPLOAD_THREADS = PREFIX + "parallel_composite_upload_threads";
    public static final String PARALLEL_COMPOSITE_UPLOAD_FILE_SIZE_THRESHOLD = PREFIX + "parallel_composite_upload_file_size_threshold";

    @Documentation(value = "tbd")
    @Parameter(value = PARALLEL_COMPOSITE_UPLOAD_ENABLED)
    private boolean parallelCompositeUploadEnabled = false;

    /**
     * The 50 MB default is above the 20 MB minimum its validator enforces.
     */
    @Documentation(value = "tbd")
    @Parameter(value = PARALLEL_COMPOSITE_UPLOAD_MIN_CHUNK_SIZE, validators = Minimum20MbSizeValidator.class)
    private Size parallelCompositeUploadMinimumChunkSize = Size.megabytes(50);

    @Documentation(value = "tbd")
    @Parameter(value = PARALLEL_COMPOSITE_UPLOAD_THREADS)
    private int parallelCompositeUploadThreads = 5;

    /**
     * The 500 MB default is above the 200 MB minimum its validator enforces.
     */
    @Documentation(value = "tbd")
    @Parameter(value = PARALLEL_COMPOSITE_UPLOAD_FILE_SIZE_THRESHOLD, validators = Minimum200MbSizeValidator.class)
    private Size parallelCompositeUploadFileSizeThreshold = Size.megabytes(500);

    public boolean isParallelCompositeUploadEnabled() {
        return parallelCompositeUploadEnabled;
    }

    public int parallelCompositeUploadThreads() {
        return parallelCompositeUploadThreads;
    }

    public Size parallelCompositeUploadFileSizeThreshold() {
        return parallelCompositeUploadFileSizeThreshold;
    }

    /**
     * Rejects a size smaller than the threshold by comparing both in bytes; equal sizes pass and a
     * null value is accepted unchecked. For example, a chunk size of 10 MB against the 20 MB
     * threshold throws a ValidationException naming the property, the threshold and the value
     * found.
     */
    public static class MinimumSizeValidator implements Validator<Size> {

        private final Size threshold;

        public MinimumSizeValidator(final Size threshold) {
            this.threshold = threshold;
        }

        @Override
        public void validate(final String name, final Size value) throws ValidationException {
            if (value != null && value.toBytes() < threshold.toBytes()) {
                throw new ValidationException(
                        "Parameter %s should be not less than %s (found %s)".formatted(name, threshold, value));
            }
        }
    }

    /**
     * The Parameter annotation names validators only by class, so each threshold gets its own
     * subclass with a no-argument constructor.
     */
    public static class Minimum20MbSizeValidator extends MinimumSizeValidator {
        public Minimum20MbSizeValidator() {
            super(Size.megabytes(20));
        }
    }

    public static class Minimum200MbSizeValidator extends MinimumSizeValidator {
        public Minimum200MbSizeValidator() {
            super(Size.megabytes(200));
        }
    }
}
