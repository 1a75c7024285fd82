/*
 * Supplies the absolute path of the chromedriver binary inside the injected binary directory. On
 * macOS the name ends in "_osx"; elsewhere it ends in the injected architecture string. For
 * example, binary directory "bin" and architecture "amd64" give
 * "<absolute>/bin/chromedriver_amd64". The path is built on every get() call, so it does not check
 * that the file exists.
 */
package org.zennoren.plugins.report.render.pdf;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import com.google.inject.Provider;

import java.nio.file.Path;

import org.apache.commons.exec.OS;

public class ChromedriverBinaryNameProvider implements Provider<String> {
    private static final String CHROMEDRIVER_BINARY = "chromedriver";
    private final Path binPath;
    private final String arch;

    @Inject
    public ChromedriverBinaryNameProvider(@Named("system_arch") String arch, @Named("bin_dir") Path binPath) {
        this.binPath = binPath.toAbsolutePath();
        this.arch = arch;
    }

    @Override
    public String get() {
        if (OS.isFamilyMac()) {
            return  binPath.resolve(CHROMEDRIVER_BINARY + "_osx").toAbsolutePath().toString();
        } else {
            return binPath.resolve(CHROMEDRIVER_BINARY + "_" + arch).toAbsolutePath().toString();
        }
    }
}
