/*
 * Supplies the absolute path of the browser binary under the injected binary directory. On macOS
 * it points at the Chromium executable inside the chrome-mac app bundle. Elsewhere it is
 * headless_shell followed by the architecture, e.g. "aarch64" gives
 * "<bin>/headless_shell_aarch64". The result is a string path, built again on each get() call.
 */
package org.zennoren.plugins.report.render.pdf;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import com.google.inject.Provider;

import java.nio.file.Path;

import org.apache.commons.exec.OS;

public class HeadlessShellPathProvider implements Provider<String> {
    private static final String HEADLESS_SHELL_NAME = "headless_shell";
    private final Path binPath;
    private final String arch;

    @Inject
    public HeadlessShellPathProvider(@Named("system_arch") String arch, @Named("bin_dir") Path binPath) {
        this.binPath = binPath.toAbsolutePath();
        this.arch = arch;
    }

    @Override
    public String get() {
        if (OS.isFamilyMac()) {
            return binPath
                    .resolve("chrome-mac/Chromium.app/Contents/MacOS/Chromium")
                    .toAbsolutePath().toString();
        } else {
            return binPath.resolve(HEADLESS_SHELL_NAME + "_" + arch).toAbsolutePath().toString();
        }
    }
}
