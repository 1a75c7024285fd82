/*
 * Supplies the chromedriver executable path. On macOS it asks a shell where the binary is on PATH,
 * and falls back to a fixed default location if that fails. On other systems it resolves an
 * architecture-suffixed name inside the absolute bin directory. For example, arch "amd64" gives
 * chromedriver_amd64 there.
 */
package org.zennoren.plugins.report.render;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.apache.commons.exec.OS;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChromedriverBinaryNameProvider implements Provider<String> {

    private static final Logger LOG = LoggerFactory.getLogger(ChromedriverBinaryNameProvider.class);
    private final static String CHROMEDRIVER_BINARY = "chromedriver";
    private final static String CHROMEDRIVER_BINARY_DEFAULT_OSX_LOCATION = "/usr/local/bin/" + CHROMEDRIVER_BINARY;

    private final Path binPath;
    private final String arch;

    /**
     * Runs `which` through sh and returns its whole output, trimmed. The result is empty when the
     * command exits non-zero, prints only whitespace, fails to start or is interrupted. Errors are
     * logged, not thrown.
     */
    private Optional<String> findChromedriverOnPath() {
        try {
            final Process process = new ProcessBuilder().command("sh", "-c", "which " + CHROMEDRIVER_BINARY).start();

            // Both the exit code and the output must pass before the output is trusted as a path.
            final int exitCode = process.waitFor();
            final String result = IOUtils.toString(process.getInputStream(), Charset.defaultCharset());

            if (exitCode == 0 && Strings.isNotBlank(result)) {
                return Optional.of(result.trim());
            }

        } catch (IOException | InterruptedException e) {
            LOG.warn("Error occurred while trying to find " + CHROMEDRIVER_BINARY + " on $PATH: ", e);
        }
        return Optional.empty();
    }

    @Inject
    public ChromedriverBinaryNameProvider(@Named("system_arch") String arch,
                                          @Named("bin_dir") Path binPath) {
        this.binPath = binPath.toAbsolutePath();
        this.arch = arch;
    }

    @Override
    public String get() {

        // on OSX chromedriver is looked up on the PATH, falling back to a fixed location
        if (OS.isFamilyMac()) {
            // orElseGet runs the warning and the fallback only when the PATH lookup came back
            // empty.
            return findChromedriverOnPath().orElseGet(() -> {
                LOG.warn("Could not find " + CHROMEDRIVER_BINARY + " in path, reverting to default on OSX: {}", CHROMEDRIVER_BINARY_DEFAULT_OSX_LOCATION);
                return CHROMEDRIVER_BINARY_DEFAULT_OSX_LOCATION;
            });
        }
        // The result is an absolute path whatever the form of the injected bin directory.
        return binPath.resolve(CHROMEDRIVER_BINARY + "_" + arch).toAbsolutePath().toString();
    }
}
