/*
 * Supplies the headless shell browser path. On macOS it returns an empty string; otherwise it
 * returns headless_shell suffixed with the system architecture inside the absolute bin directory.
 * The empty value makes ChromeDriverFactory leave the browser binary unset and makes checkBinaries
 * skip the file.
 */
package org.zennoren.plugins.report.render;

import java.nio.file.Path;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.apache.commons.exec.OS;

public class HeadlessShellPathProvider implements Provider<String> {
    private static final String HEADLESS_SHELL_NAME = "headless_shell";

    private final Path binPath;
    private final String arch;

    @Inject
    public HeadlessShellPathProvider(@Named("system_arch") String arch,
                              @Named("bin_dir") Path binPath) {
        this.binPath = binPath.toAbsolutePath();
        this.arch = arch;
    }

    @Override
    public String get() {

        // on OSX an empty path leaves the browser binary unset

        if(OS.isFamilyMac()) {
            return "";
        }
        return binPath.resolve(HEADLESS_SHELL_NAME + "_" + arch).toAbsolutePath().toString();
    }
}
