/*
 * Gathers the file locations reporting needs: the chromedriver and headless shell paths as
 * configured, a start-script wrapper in the bin directory, and a cache area under the data
 * directory. requiredBinaries is what the preconditions checker verifies.
 */
package org.zennoren.plugins.report.render.pdf;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

class ReportingPaths {
    static final String CHROMEDRIVER_WRAPPER = "chromedriver_start.sh";
    private final String chromedriverPath;
    private final String headlessShellPath;
    private final Path dataDir;
    private final File chromedriverWrapper;


    @Inject
    public ReportingPaths(@Named("chromedriver_path") String chromedriverPath,
                          @Named("headless_shell_path") String headlessShellPath,
                          @Named("bin_dir") Path rawBinPath,
                          @Named("data_dir") Path dataDir) {
        this.chromedriverPath = chromedriverPath;
        this.headlessShellPath = headlessShellPath;
        this.dataDir = dataDir;
        // The bin directory is made absolute once, so the wrapper path does not shift with the
        // working directory.
        final Path binPath = rawBinPath.toAbsolutePath();
        this.chromedriverWrapper = binPath.resolve(CHROMEDRIVER_WRAPPER).toFile();
    }

    public Path cacheDir() {
        // For data dir "data" and working dir "/srv" this yields "/srv/data/reports". sessionData
        // appends "headless" to it.
        return dataDir.resolve("reports").toAbsolutePath();
    }

    public Path sessionData() {
        return cacheDir().resolve("headless");
    }

    public String headlessShell() {
        return headlessShellPath;
    }

    public String chromedriver() {
        return chromedriverPath;
    }

    public File chromedriverWrapper() {
        return chromedriverWrapper;
    }

    public List<File> requiredBinaries() {
        // The wrapper is absolute, but the other two entries wrap the configured strings as given,
        // so they may be relative paths.
        return List.of(
                chromedriverWrapper(),
                new File(chromedriver()),
                new File(headlessShell())
        );
    }
}
